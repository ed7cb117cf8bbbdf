package com.velderex.mobile;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velderex.mobile.activity.ShopActivity;

import java.util.Arrays;

import org.junit.Test;

public class ShopTest extends AppFlow {

    @Test
    public void shopHomeShowsTheCatalogueRows() throws Exception {
        Activity shop = menu(signedIn("sam", "secret1"), 9);
        assertTrue(shop instanceof ShopActivity);
        await(() -> texts(laidOut(shop)).containsAll(Arrays.asList("Party pack", "Summer pack", "40", "Birthday", "Cats", "Candy stripes")));
    }
}
