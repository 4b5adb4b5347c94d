/*
 * Carries one validation error as JavaFX properties so a table can display it column by column.
 * The single constructor fills every field; each getter reads the current property value, and each
 * xxxProperty method hands out the mutable property itself, so a caller that sets it changes what
 * later getters return.
 */
package com.lorrenex.minit.model;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class ValidationErrorItem {

    /**
     * seq and segmIndex are integer properties holding primitive ints, so they can never be null,
     * unlike the string fields.
     */
    private final SimpleIntegerProperty seq;
    private final SimpleStringProperty segmId;
    private final SimpleStringProperty errCode;
    private final SimpleStringProperty errCodeDesc;
    private final SimpleStringProperty message;
    private final SimpleStringProperty path;
    /**
     * Index passed by the caller; there is no range check, so negative values are stored as given.
     */
    private final SimpleIntegerProperty segmIndex;
    private final SimpleStringProperty value;
    private final SimpleStringProperty segmText;
    private final SimpleStringProperty isaControl;
    private final SimpleStringProperty gsControl;
    private final SimpleStringProperty stControl;

    /**
     * Wraps each argument in a new property in parameter order; string arguments may be null and
     * are kept as given, since no check is made.
     */
    public ValidationErrorItem(int seq, String segmId, String errCode, String errCodeDesc,
                               String message, String path, int segmIndex, String value,
                               String segmText, String isaControl, String gsControl, String stControl) {
        this.seq = new SimpleIntegerProperty(seq);
        this.segmId = new SimpleStringProperty(segmId);
        this.errCode = new SimpleStringProperty(errCode);
        this.errCodeDesc = new SimpleStringProperty(errCodeDesc);
        this.message = new SimpleStringProperty(message);
        this.path = new SimpleStringProperty(path);
        this.segmIndex = new SimpleIntegerProperty(segmIndex);
        this.value = new SimpleStringProperty(value);
        this.segmText = new SimpleStringProperty(segmText);
        this.isaControl = new SimpleStringProperty(isaControl);
        this.gsControl = new SimpleStringProperty(gsControl);
        this.stControl = new SimpleStringProperty(stControl);
    }

    public int getSeq() { return seq.get(); }
    /**
     * Returns the writable property rather than a read-only view, so callers can change the error
     * after construction.
     */
    public SimpleIntegerProperty seqProperty() { return seq; }

    public String getSegmId() { return segmId.get(); }
    public SimpleStringProperty segmIdProperty() { return segmId; }

    public String getErrCode() { return errCode.get(); }
    public SimpleStringProperty errCodeProperty() { return errCode; }

    public String getErrCodeDesc() { return errCodeDesc.get(); }
    public SimpleStringProperty errCodeDescProperty() { return errCodeDesc; }

    public String getMessage() { return message.get(); }
    public SimpleStringProperty messageProperty() { return message; }

    public String getPath() { return path.get(); }
    public SimpleStringProperty pathProperty() { return path; }

    public int getSegmIndex() { return segmIndex.get(); }
    public SimpleIntegerProperty segmIndexProperty() { return segmIndex; }

    public String getValue() { return value.get(); }
    public SimpleStringProperty valueProperty() { return value; }

    public String getSegmText() { return segmText.get(); }
    public SimpleStringProperty segmTextProperty() { return segmText; }

    /**
     * The three control values are plain strings copied from the constructor; nothing here checks
     * that they match one another.
     */
    public String getIsaControl() { return isaControl.get(); }
    public SimpleStringProperty isaControlProperty() { return isaControl; }

    public String getGsControl() { return gsControl.get(); }
    public SimpleStringProperty gsControlProperty() { return gsControl; }

    public String getStControl() { return stControl.get(); }
    public SimpleStringProperty stControlProperty() { return stControl; }
}
