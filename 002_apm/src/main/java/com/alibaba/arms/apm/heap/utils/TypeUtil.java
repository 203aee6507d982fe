package com.alibaba.arms.apm.heap.utils;

public class TypeUtil {
    private static final String CODES = "ZCFDBSIJ";
    private static final String[] NAMES = {"boolean", "char", "float", "double", "byte", "short", "int", "long"};

    /**
     * Turns a JVM class name or signature into the source form: "java/lang/String" and "Ljava/lang/String;"
     * give "java.lang.String", "[I" gives "int[]", "[[Ljava/lang/Object;" gives "java.lang.Object[][]".
     */
    public static String rename(String name) {
        if (name == null) {
            return null;
        }
        int dims = 0;
        while (dims < name.length() && name.charAt(dims) == '[') {
            dims++;
        }
        String base = name.substring(dims);
        if (base.startsWith("L") && base.endsWith(";")) {
            base = base.substring(1, base.length() - 1);
        } else if (dims > 0 && base.length() == 1 && CODES.indexOf(base.charAt(0)) >= 0) {
            base = NAMES[CODES.indexOf(base.charAt(0))];
        }
        StringBuilder sb = new StringBuilder(base.replace('/', '.'));
        for (int i = 0; i < dims; i++) {
            sb.append("[]");
        }
        return sb.toString();
    }
}
