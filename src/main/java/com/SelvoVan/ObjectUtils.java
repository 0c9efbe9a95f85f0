package com.SelvoVan;

public class ObjectUtils {

    /**
     * Equal when both are null or a.equals(b).
     */
    static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
