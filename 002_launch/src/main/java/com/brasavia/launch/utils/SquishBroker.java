package com.brasavia.launch.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class brokers all communications with Squishlist.
 */
public class SquishBroker {

    /**
     * The response body must be JSON array text, otherwise a JSONException is thrown.
     */
    public static JSONArray getJSONArrayFromURL(StringBuilder url) throws IOException, JSONException, LaunchException {
        String response = FileUtils.getResponseFromUrl(url.toString());

        return new JSONArray(response);
    }

    /**
     * Fields are keyed by id, and a repeated id keeps the last one. Each call fetches the field
     * list again.
     */
    public static HashMap<Integer, SquishField> getSquishFields(String queryBase, String project) throws IOException, JSONException, LaunchException {
        HashMap<Integer, SquishField> map = new HashMap<>();

        StringBuilder url = new StringBuilder(queryBase);
        url.append("&method=squish.project.getFields&prj=").append(project);

        JSONArray squishFieldArray = getJSONArrayFromURL(url);
        for (int i = 0; i < squishFieldArray.length(); i++) {
            SquishField field = new SquishField(squishFieldArray.getJSONObject(i));
            map.put(field.getId(), field);
        }
        return map;
    }

    /**
     * This returns the collection of Squishlist NewsItems used by the launcher for display.
     *
     * @return the collection of NewsItems displayed in the launcher's "News" section.
     */
    public static List<NewsItem> getNewsItems(String island) throws LaunchException {
        // Caching happens in SquishDao, so repeat calls do not always hit the network.
        return SquishDao.getNews(island);
    }

}
