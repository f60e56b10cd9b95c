package com.brasavia.launch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brasavia.launch.TestWorld;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Which news the Squishlist query brings for an island, and in what order.
 */
class NewsRulesTest {

    @BeforeAll
    static void world() throws Exception {
        TestWorld.start();
    }

    private static List<String> titles(String island) throws Exception {
        SquishDao.reloadNews(island);
        List<String> titles = new ArrayList<>();
        SquishDao.getNews(island).forEach(item -> titles.add(item.getTitle()));
        return titles;
    }

    @Test
    void publishedCurrentNewsOfTheIslandNewestFirst() throws Exception {
        assertEquals(List.of("Maintenance window", "Launcher 2026 released", "Spring training"), titles("launcher"));
        assertEquals(List.of("Maintenance window", "Web portal news"), titles("Web"));
        // An island without a choice is not filtered on.
        assertEquals(List.of("Maintenance window", "Launcher 2026 released", "Spring training", "Web portal news"), titles("Nowhere"));
    }

    @Test
    void itemsWithoutADateComeLast() {
        List<NewsItem> items = new ArrayList<>(List.of(new NewsItem(1, "undated", "", null, null, true, true),
                new NewsItem(2, "older", "", "2026-03-31", null, true, true), new NewsItem(3, "newer", "", "2026-04-01", null, true, true)));
        java.util.Collections.sort(items);
        assertEquals("newer older undated", items.get(0).getTitle() + " " + items.get(1).getTitle() + " " + items.get(2).getTitle());
    }
}
