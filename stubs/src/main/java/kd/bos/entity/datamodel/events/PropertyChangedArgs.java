/*
 * Stand-in for the host platform's event when the user changes a field's value.
 */
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {

    private final Property property;

    public PropertyChangedArgs(String propertyName) {
        this.property = new Property(propertyName);
    }

    public Property getProperty() {
        return property;
    }

    public static class Property {

        private final String name;

        Property(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
