/*
 * Holds one row of a hierarchical segment view as JavaFX observable properties, so bound controls
 * update when a value changes. The row type and the id, name, qualifier and req texts are set once
 * by the constructor, while value and the selected flag start empty and are changed afterwards
 * through their setters or properties.
 */
package com.lorrenex.minit.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SegmentTreeItem {

    /**
     * Level of the row; fixed per item because rowType is final and has no setter.
     */
    public enum RowType { SEGMENT, ELEMENT, SUBELEMENT }

    private final RowType rowType;
    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty qualifier = new SimpleStringProperty();
    private final StringProperty req = new SimpleStringProperty();
    /**
     * No initial value is given, so getValue returns null until setValue or the property is set.
     */
    private final StringProperty value = new SimpleStringProperty();

    public SegmentTreeItem(RowType rowType, String id, String name, String qualifier, String req) {
        this.rowType = rowType;
        this.id.set(id);
        this.name.set(name);
        this.qualifier.set(qualifier);
        this.req.set(req);
    }

    public RowType getRowType() { return rowType; }

    /**
     * Starts false on every new item.
     */
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    public StringProperty idProperty() { return id; }
    public StringProperty nameProperty() { return name; }
    public StringProperty qualifierProperty() { return qualifier; }
    public StringProperty reqProperty() { return req; }
    public StringProperty valueProperty() { return value; }
    public BooleanProperty selectedProperty() { return selected; }
    public boolean isSelected() { return selected.get(); }
    public void setSelected(boolean val) { selected.set(val); }

    public String getId() { return id.get(); }
    public String getName() { return name.get(); }
    public String getQualifier() { return qualifier.get(); }
    public String getReq() { return req.get(); }
    public String getValue() { return value.get(); }
    public void setValue(String v) { value.set(v); }
}
