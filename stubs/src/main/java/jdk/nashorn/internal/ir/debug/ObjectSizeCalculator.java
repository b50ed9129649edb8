/*
 * Stand-in for the JDK 8 internal class jdk.nashorn.internal.ir.debug.ObjectSizeCalculator,
 * which Java 17 no longer has. It measures the whole object graph with JOL.
 */
package jdk.nashorn.internal.ir.debug;

import org.openjdk.jol.info.GraphLayout;

public class ObjectSizeCalculator {

    /**
     * @param obj 对象
     * @return 对象及其引用的所有对象占用的字节数, null 为 0
     */
    public static long getObjectSize(Object obj) {
        return obj == null ? 0L : GraphLayout.parseInstance(obj).totalSize();
    }
}
