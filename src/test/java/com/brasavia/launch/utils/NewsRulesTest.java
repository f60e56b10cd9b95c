/*
 * Runs SquishDao against the Squishlist endpoints under the test's settings. The field-map test is
 * @Order(1) so it sees SquishDao before any other call has fetched the fields; the other tests
 * have no order and run after it.
 */
package com.brasavia.launch.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brasavia.launch.TestWorld;
import com.brasavia.launch.ui.LaunchMain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Which news the Squishlist query brings for an island, and in what order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NewsRulesTest {

    @BeforeAll
    static void world() throws Exception {
        TestWorld.start();
    }

    /**
     * Reloads before reading so each call reflects the query for that island rather than an
     * earlier result.
     */
    private static List<String> titles(String island) throws Exception {
        SquishDao.reloadNews(island);
        List<String> titles = new ArrayList<>();
        SquishDao.getNews(island).forEach(item -> titles.add(item.getTitle()));
        return titles;
    }

    @Test
    @Order(1)
    void theFieldsAreFetchedAgainAfterAFailedFirstFetch() throws Exception {
        LaunchMain.getSystemProp(Props.BASE_URL);
        Path settings = TestWorld.INSTALL.resolve("system.properties");
        byte[] saved = Files.readAllBytes(settings);
        // Connections go through a proxy that is not there.
        Files.write(settings, List.of("proxy_host=127.0.0.1", "proxy_port=1"), StandardOpenOption.APPEND);
        assertThrows(IOException.class, SquishDao::getFieldMap);
        Files.write(settings, saved);
        assertEquals("subject", SquishDao.getFieldMap().get(7013).getName());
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
