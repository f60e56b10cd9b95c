/*
 * Fetches news items from a remote REST API and caches them in static fields shared by the whole
 * process, along with the project's field definitions. Each query first obtains a fresh token
 * through getQueryBase. It then builds a search URL that filters by status, by a start-to-end date
 * window that contains today and, when the island name resolves, by island. JSON keys in each
 * response are field names looked up by numeric id from the field map, so that map must load
 * before any issue can be parsed.
 */
package com.brasavia.launch.utils;

import com.brasavia.launch.ui.LaunchMain;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SquishDao {

    /**
     * The same list object is returned to getNews callers and is cleared and refilled in place by
     * reloadNews, so a caller holding it sees it change.
     */
    private static List<NewsItem> gNewsItems;

    /**
     * Used when system.properties sets no squish_url.
     */
    private static final String DEFAULT_SQUISH_URL = "https://api.squishlist.com/";

    private static HashMap<Integer, SquishField> gFieldMap;

    // Project "bsinews" fields for "news issues"
    private static int issueFieldId = 7012;
    private static int subjectFieldId = 7013;
    private static int descriptionFieldId = 7024;
    private static int startDateFieldId = 7030;
    private static int endDateFieldId = 7031;
    private static int visClientFieldId = 7032;
    private static int visWebFieldId = 7033;
    private static int islandFieldId = 7540;
    private static int databaseFieldId = 7029;

    // Map of Squishlist fields by id, cached in a static variable. An empty map, left by a failed
    // fetch, is fetched again.
    public static HashMap<Integer, SquishField> getFieldMap() throws IOException, JSONException, LaunchException {
        if (gFieldMap == null || gFieldMap.isEmpty()) {
            gFieldMap = new HashMap<>();
            // Each fetch authenticates again, which costs one extra request.
            String queryBase = getQueryBase();
            gFieldMap = SquishBroker.getSquishFields(queryBase, "bsinews");
        }
        return gFieldMap;
    }

    /**
     * Returns the news items for the given island, loading them if none are loaded yet.
     *
     * @return the list of news items.
     */
    public static List<NewsItem> getNews(String islandName) throws LaunchException {

        // An empty earlier result counts as not loaded, so an island with no current news triggers
        // a reload on every call. islandName is used only on reload: once items are cached, a call
        // for another island gets the first island's items.
        if (gNewsItems == null || gNewsItems.isEmpty()) {

            try {
                reloadNews(islandName);
            } catch (IOException | JSONException e) {
                LogUtils.getLog().logLauncherError(e.getMessage(), Level.SEVERE, e);
                throw new LaunchException("Error retrieving news", "Please contact BSI support.", e);
            }
        }
        return gNewsItems;
    }

    /**
     * Clears the list before any network call, so a failed request leaves it empty and the next
     * getNews call retries.
     */
    public synchronized static void reloadNews(String islandName) throws IOException, JSONException, LaunchException {
        if (gNewsItems == null) {
            gNewsItems = new ArrayList<>();
        }
        gNewsItems.clear();

        String queryBase = getQueryBase();

        StringBuilder url = new StringBuilder(queryBase);
        url.append("&method=squish.project.search&prj=bsinews");
        url.append("&d=display_id"); // Issue ID
        url.append("&d=subject"); // title
        url.append("&d=description"); // body
        url.append("&d=").append(databaseFieldId); // database (access group)
        url.append("&d=").append(startDateFieldId); // Start date
        url.append("&d=").append(visClientFieldId); // visible to client (checkbox value)
        url.append("&d=").append(visWebFieldId); // visible to web (checkbox value)

        // Month and day are not zero-padded, so the seventh of March becomes 3/7/ followed by the
        // four-digit year.
        SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy");

        String todaysDate = formatter.format(new Date());

        url.append("&status=17190");
        // Keeps issues whose start date is on or before today and whose end date is on or after
        // today, so an item shows on both its first and its last day.
        url.append("&").append(startDateFieldId).append("_oper=lte&").append(startDateFieldId).append("=").append(todaysDate);
        url.append("&").append(endDateFieldId).append("_oper=gte&").append(endDateFieldId).append("=").append(todaysDate);

        // Fetches the field definitions again, separately from the cached map, to resolve the
        // island name to its choice id.
        Integer islandChoiceId = getFieldValueFromName(queryBase, islandName, islandFieldId);

        // With no match the island filter is left out, and the search returns news for every
        // island.
        if (islandChoiceId != null)
            url.append("&").append(islandFieldId).append("_oper=any&").append(islandFieldId).append("=").append(islandChoiceId);

        JSONArray issues = SquishBroker.getJSONArrayFromURL(url);
        for (int i = 0; i < issues.length(); i++) {

            JSONObject issue = issues.getJSONObject(i);
            // getFieldName throws NullPointerException when the cached map lacks the id.
            Integer issueId = issue.getInt(getFieldName(issueFieldId));
            String database = "";
            if (!(issue.isNull(getFieldName(databaseFieldId)))) { // The database field may be null
                database = issue.getString(getFieldName(databaseFieldId));
            }
            String title = issue.getString(getFieldName(subjectFieldId));
            String body = issue.getString(getFieldName(descriptionFieldId));
            String date = issue.getString(getFieldName(startDateFieldId));
            Boolean isVisibleClient = issue.getBoolean(getFieldName(visClientFieldId));
            Boolean isVisiableWeb = issue.getBoolean(getFieldName(visWebFieldId));

            gNewsItems.add(new NewsItem(issueId, title, body, date, database, isVisibleClient, isVisiableWeb));
        }

        Collections.sort(gNewsItems);
    }

    /**
     * Goes through getFieldMap, so only the first call fetches the definitions.
     */
    private static String getFieldName(int fieldId) throws IOException, JSONException, LaunchException {
        return getFieldMap().get(fieldId).getName();
    }

    /**
     * Returns the first choice key whose label equals value ignoring case, or null when the field
     * or a matching label is absent. A null value matches nothing.
     */
    private static Integer getFieldValueFromName(String queryBase, String value, int fieldNumber) throws IOException, JSONException, LaunchException {
        SquishField field = SquishBroker.getSquishFields(queryBase, "bsinews").get(fieldNumber);
        if (field == null) {
            return null;
        } else {
            HashMap<Integer, String> values = field.getChoices();
            for (Integer key : values.keySet()) {
                if (values.get(key).equalsIgnoreCase(value)) {
                    return key;
                }
            }
        }

        return null;
    }

    /**
     * Authenticates on every call and returns the REST base with the token appended, so callers
     * add their parameters beginning with "&". squish_url must end with "/" because paths are
     * appended to it directly. A response without "token" throws JSONException.
     */
    public static String getQueryBase() throws IOException, JSONException, LaunchException {
        String squishUrl = LaunchMain.getSystemProp(Props.SQUISH_URL);
        if (squishUrl == null) {
            squishUrl = DEFAULT_SQUISH_URL;
        }
        String authUrl = squishUrl + "auth/?cfg=ims&user_key=<USER_KEY>&api_key=<API_KEY>";
        String response = FileUtils.getResponseFromUrl(authUrl);
        JSONObject tokenInfo = new JSONObject(response);
        String token = (String) tokenInfo.get("token");

        return squishUrl + "rest/?cfg=ims" + "&token=" + token;
    }

}
