/*
 * Maps screening-attribute codes to display text. Each constant pairs a code name with the text
 * that toString returns, and BuildFromShared looks a constant up by its code name.
 */
package com.common;

public enum AttrsType
{
    s2D("2D","2D"),
    s3D("3D","3D"),
    s4DX("4DX","4DX"),
    IMAX("IMAX","IMAX"),
    SCREENX("ScreenX","ScreenX"),
    ST("ST","כתוביות"),
    SUBTITLE("SUBTITLE",""),
    VIP("VIP","VIP"),
    PRE("PRE","בכורה"),
    DUB("DUB","מדובב"),
    ATMOS("ATMOS","Dolby Atmos"),
    AST("AST","כל סוגי ההקרנות");

    public String codeName;
    public String value;

    AttrsType(String codeName, String value)
    {
        this.codeName = codeName;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Scans the constants in declaration order with case-sensitive equals. An unknown or null code
     * returns null, so callers must check for it.
     */
    public static AttrsType BuildFromShared(String codeName) {
        for(AttrsType type : AttrsType.values())
        {
            if(type.codeName.equals(codeName))
                return type;
        }
        return null;
    }
}
