package com.vallenex.itvfusion.tv.yourtv.settings.about;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One titled group of label/value rows for the About page; instances come only from Builder.
 */
public class AboutPageCategoryItem {
    private String categoryName;
    private Map<String,String> items;
    private Context context;
    /**
     * private constructor so that this class can't directly be initiated outside this class
     */
    private AboutPageCategoryItem() {

    }

    public String getCategoryName() {
        return categoryName;
    }

    public Map<String,String> getItems() {
        return items;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setItems(Map<String,String> items) {
        this.items = items;
    }

    /**
     * setContext must be called before addItem with a resource id, since that overload looks up
     * the label through the context.
     */
    public static class Builder {
        private String categoryName;
        private Map<String, String> items ;
        private Context context;

        public Builder(){
            // LinkedHashMap keeps rows in insertion order; a repeated label replaces the earlier
            // value but keeps its first position.
            items= new LinkedHashMap<>();
        }

        /**
         * add item <String,String> to the object hash map
         * @param keyId string resource id of the property name
         * @param value String value to be presented for the related field as received from the system
         * @return instance of the builder
         */

        public Builder addItem(int keyId, String value) {
            if (value!=null && !value.isEmpty()) {
                String keyName =context.getResources().getString(keyId);
                items.put(keyName, value);
            }
            return this;
        }

        /**
         * add item <String,String> to the object hash map
         * @param key text to be presented for the each field
         * @param value String value to be presented for the related field as received from the system
         * @return instance of the builder
         */
        public Builder addItem(String key, String value) {
            if (value!=null && !value.isEmpty()) {
                items.put(key, value);
            }
            return this;
        }

        public Builder setCategoryName(String categoryName) {
            this.categoryName = categoryName;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public AboutPageCategoryItem build() {
            AboutPageCategoryItem category = new AboutPageCategoryItem();
            category.setCategoryName(getCategoryName());
            // The built item shares this map rather than copying it, so later addItem calls on the
            // builder change the built item too.
            category.items= items;
            return category;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public Map<String, String> getItems() {
            return items;
        }
    }
}
