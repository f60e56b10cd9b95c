/*
 * Wraps one field definition parsed from a JSON object: its numeric id, name, type, an optional
 * bug_field and, for non-boolean fields, a map from choice value to label.
 */
package com.brasavia.launch.utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SquishField {

    String name;
    String type;
    String bugField;
    int id;
    HashMap<Integer, String> choices = null;

    public SquishField(JSONObject object) throws JSONException {

        id = object.getInt("id");
        name = object.getString("name");
        type = object.getString("type");

        // bug_field stays null when it is absent or JSON null.
        if (object.has("bug_field") && !object.isNull("bug_field")) {
            bugField = object.getString("bug_field");
        }

        // Boolean fields get no choices, and getChoices returns null rather than an empty map when
        // there are none. Each choice is a two-element array, so [[1,"North"],[2,"South"]] gives
        // 1→North and 2→South; a repeated value keeps the later label.
        if (object.has("choices") && !type.equals("boolean")) {
            choices = new HashMap<>();
            JSONArray choiceArray = object.getJSONArray("choices");
            for (int i = 0; i < choiceArray.length(); i++) {
                JSONArray choice = choiceArray.getJSONArray(i);
                Integer value = choice.getInt(0);
                String label = choice.getString(1);
                choices.put(value, label);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getBugField() {
        return bugField;
    }

    public int getId() {
        return id;
    }

    public HashMap<Integer, String> getChoices() {
        return choices;
    }

}
