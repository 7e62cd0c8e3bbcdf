package net.sf.zenrilio.failure;

/**
 * An EntityType contains information about which type of entity the threshold 
 * is applied to
 */
public class EntityType {
    public static EntityType SYSTEM = new EntityType("system");
    public static EntityType IP = new EntityType("ip");
    public static EntityType MACHINE = new EntityType("machine");
    public static EntityType USER = new EntityType("user");
    
    public String type=null;
    public EntityType(String type) {
        this.type=type;
    }
    public String toString() {
        return type;
    }
    public boolean equals(Object obj) {
        return type.equals(obj.toString());
    }
}
