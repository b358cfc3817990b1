// Stand-in for the Paper API (not served by any registry we reach): the value types a persistent
// data container stores.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>("STRING", String.class);
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>("BYTE", Byte.class);
    public static final PersistentDataType<Integer, Integer> INTEGER = new PersistentDataType<>("INTEGER", Integer.class);

    private final String name;
    private final Class<C> complexType;

    private PersistentDataType(String name, Class<C> complexType) {
        this.name = name;
        this.complexType = complexType;
    }

    public Class<C> getComplexType() {
        return complexType;
    }

    public String name() {
        return name;
    }

}
