package com.tortelor.stwidgets.model;

/**
 * One row of the widgets table. flags holds the widget's options (a JSON text for text value
 * widgets); argTypes and arguments are the stored command parameter types and values.
 */
public class TextWidgetRecord {
    public int widgetId;
    public String label;
    public String thingId;
    public String command;
    public String attribute;
    public String flags;
    public String[] argTypes;
    public String[] arguments;

    public TextWidgetRecord(Integer widgetId, String label, String thingId, String command, String attribute, String flags, String[] argTypes, String[] arguments) {
        this.widgetId = widgetId;
        this.label = label;
        this.thingId = thingId;
        this.command = command;
        this.attribute = attribute;
        this.flags = flags;
        this.argTypes = argTypes;
        this.arguments = arguments;
    }
}
