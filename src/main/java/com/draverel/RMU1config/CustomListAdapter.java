package com.draverel.RMU1config;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * CustomListAdapter.java is a class that is used to implement a block based list view in an Android Fragment
 */
abstract class CustomListAdapter extends BaseAdapter {

    /**
     * Each entry is a single-key map from a TABLE_KEY_* row type to its Bundle. getKey and getItem
     * rely on there being exactly one key.
     */
    private final ArrayList<HashMap<String, Bundle>> mData = new ArrayList<>();

    /**
     * These keys are read by subclasses when binding rows. Changing them breaks the stored
     * bundles.
     */
    static String BUNDLE_KEY_TEXT = "com.draverel.BUNDLE_KEY_TEXT";
    static String BUNDLE_KEY_DETAIL = "com.draverel.BUNDLE_KEY_DETAIL";
    static String BUNDLE_KEY_NUMBER = "com.draverel.BUNDLE_KEY_NUMBER";

    static final String TABLE_KEY_NAV = "TABLE_KEY_NAV";
    static final String TABLE_KEY_ITEM = "TABLE_KEY_ITEM";
    static final String TABLE_KEY_SEPARATOR = "TABLE_KEY_SEPARATOR";
    static final String TABLE_KEY_HEADING = "TABLE_KEY_HEADING";
    static final String TABLE_KEY_BUTTON = "TABLE_KEY_BUTTON";
    static final String TABLE_KEY_SWITCH = "TABLE_KEY_SWITCH";

    /**
     * The values must stay in the range 0 to TYPE_COUNT-1, as ListView requires for view types to
     * be recycled.
     */
    static final int TYPE_NAVIGATION = 0;
    static final int TYPE_SWITCH = 1;
    static final int TYPE_SEPARATOR = 2;
    static final int TYPE_HEADER = 3;
    static final int TYPE_ITEM = 4;
    static final int TYPE_BUTTON = 5;
    /**
     * Must equal the number of TYPE_* values, because getViewTypeCount returns it.
     */
    static final int TYPE_COUNT = 6;

    LayoutInflater mInflater;

    /**
     * For optimal use, this should be added to the constructor for the child fragment
     * @param context Context represented by the Fragment that this View is using
     */
    void configure(Context context){
        // Must run before any getView that inflates rows, because mInflater stays null until then.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears the data that the CustomListAdapter is displaying
     */
    void clearData(){
        mData.clear();
    }

    /**
     * Adds an empty item to this adapter
     * @param type String representing the type of visual data that the ListView should display.
     */
    void addItem(final String type){ addItem(type, new Bundle()); }

    /**
     * Adds a active Switch, with associated data to this adapter
     * @param type String representing the type of visual data that the ListView should display.
     * @param text    String representing the text description of this option
     * @param value      Int representing the value associated with this toggle switch
     */
    void addItem(final String type, final String  text, final int value) {
        Bundle data = new Bundle();
        data.putString(BUNDLE_KEY_TEXT, text);
        data.putInt(BUNDLE_KEY_NUMBER, value);
        addItem(type, data);
    }

    /**
     * Adds a standard item, with associated data to this adapter
     * @param type String representing the type of visual data that the ListView should display.
     * @param text    String representing the text description of this option
     * @param value      String representing the detail text of this item
     */
    void addItem(final String type, final String  text, final String value) {
        Bundle data = new Bundle();
        data.putString(BUNDLE_KEY_TEXT, text);
        data.putString(BUNDLE_KEY_DETAIL, value);
        addItem(type, data);
    }

    /**
     * Adds a heading, with associated data to this adapter
     * @param type String representing the type of visual data that the ListView should display.
     * @param text    String representing the text description of this option
     */
    void addItem(final String type, final String  text) {
        Bundle data = new Bundle();
        data.putString(BUNDLE_KEY_TEXT, text);
        addItem(type, data);
    }

    /**
     * Adds a final item, with associated data to this adapter
     * @param type String representing the type of visual data that the ListView should display.
     * @param data    Bundle representing any data that the ListView should hold. When the user selects this item, this same data will be added to the intent
     */
    void addItem(final String type, final Bundle data) {
        // A new map per row keeps exactly one key in each entry.
        HashMap<String, Bundle> entry = new HashMap<>();
        entry.put(type, data);
        mData.add(entry);
        // Every add refreshes the list, so batch adds trigger repeated redraws.
        notifyDataSetChanged();
    }

    /**
     * Gets the style of visual representation that this adapter should have for the given position
     * @param position int of the item
     * @return int representing the style of visual data that should be loaded for this item
     */
    @Override
    public int getItemViewType(int position) {
        // An unknown key leaves the result at -1, and the second switch maps that to TYPE_ITEM.
        int result = -1;
        String type = getKey(position);

        // A switch on a String throws NullPointerException if the stored key is null.
        switch (type){

            case TABLE_KEY_SEPARATOR:
                result = TYPE_SEPARATOR;
                break;
            case TABLE_KEY_HEADING:
                result = TYPE_HEADER;
                break;
            case TABLE_KEY_ITEM:
                result = TYPE_ITEM;
                break;
            case TABLE_KEY_SWITCH:
                result = TYPE_SWITCH;
                break;
            case TABLE_KEY_BUTTON:
                result = TYPE_BUTTON;
                break;
            case TABLE_KEY_NAV:
                result = TYPE_NAVIGATION;
                break;
        }

        switch (result) {
            case TYPE_BUTTON:
                return TYPE_BUTTON;
            case TYPE_HEADER:
                return TYPE_HEADER;
            case TYPE_SEPARATOR:
                return TYPE_SEPARATOR;
            case TYPE_NAVIGATION:
                return TYPE_NAVIGATION;
            case TYPE_SWITCH:
                return TYPE_SWITCH;
            default:
                return TYPE_ITEM;
        }
    }

    /**
     * The number of different types of views that this ListView Adapter will accept
     * @return int Number of views the accepted
     */
    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * The number of data items loaded into this adapter
     * @return int number of loaded items
     */
    @Override
    public int getCount() {
        return mData.size();
    }

    /**
     * Gets the key of the data item selected at this current position
     * @param position int of the data point being queried
     * @return String representing the key of this data item
     */
    String getKey(int position){
        // Takes the one key of the entry. The position must be between 0 and getCount()-1.
        return mData.get(position).keySet().iterator().next();
    }

    /**
     * Gets the data item selected at this current position
     * @param position int of the data point being queried
     * @return Bundle representing the value associated to this item
     */
    @Override
    public Bundle getItem(int position) { return mData.get(position).values().iterator().next(); }

    /**
     * Gets the data item selected at this current position
     * @param position int of the data point being queried
     * @return String representing the text portion of the bundle associated with this item
     */
    public String getText(int position){
        // Returns null when the bundle has no text, as with rows added with a type only.
        return mData.get(position).values().iterator().next().getString(BUNDLE_KEY_TEXT);
    }

    /**
     * Gets the item id of the item at this current position
     * @param position int of the data point being queries
     * @return long representing the unique id associated with this data point
     */
    @Override
    public long getItemId(int position) { return position; }

    /**
     * Updates the current data associated with this ListView. Generally used for quick changes in data visuals
     */
    public abstract void updateData();

    /**
     * Loads the view of this data item into memory, using an appropriate style based on the XML layout selected
     * @param position int of the data point being selected
     * @param convertView View to reuse, may be null
     * @param parent ViewGroup data point of the view
     * @return View loaded
     */
    @Override
    abstract public View getView(int position, View convertView, ViewGroup parent);

    /**
     * An object that represents the visual display of an element in memory
     */
    class ViewHolder {
        /**
         * Caches the row's child views so a recycled convertView need not look them up again.
         * Fields unused by a row type stay null.
         */
        AppCompatTextView textView;
        AppCompatTextView detailTextView;
        SwitchCompat switchView;
        AppCompatButton button;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
