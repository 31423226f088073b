/*
 * Builds the map's venue markers by pairing every venue category with every combination of
 * download and upload speed band. addSymbolLayers first turns nine coloured base badges and nine
 * venue glyphs into bitmaps through getBitmapFromVectorDrawable, which sizes them in
 * density-independent units via dipToPixels. It then stacks each glyph on a badge with join and
 * registers the result under a name that the matching symbol layer's iconImage repeats word for
 * word. Each layer filters unclustered features of the AllSpeedSpots source by their ve, dl and ul
 * properties, and the four threshold fields decide where the green, yellow and red bands split.
 */
package org.torvodor.wififinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;

import static com.mapbox.mapboxsdk.style.layers.Filter.all;
import static com.mapbox.mapboxsdk.style.layers.Filter.eq;
import static com.mapbox.mapboxsdk.style.layers.Filter.gte;
import static com.mapbox.mapboxsdk.style.layers.Filter.lt;
import static com.mapbox.mapboxsdk.style.layers.Filter.neq;

/**
 * This is a list of the filters used on the torvodor map displaying the correct
 * icons depending on the connection speed and place categories
 */

public class MapVenueFilter {

    /**
     * Download boundary between the top and middle bands: a feature with dl of at least 12.0 gets
     * the green first colour, and one with dl from downloadbottom up to but not including 12.0
     * gets yellow. The value is copied into each filter when addSymbolLayers runs, so changing it
     * later leaves layers already on the map unchanged.
     */
    double downloadtop = 12.0;
    /**
     * Download boundary between the middle and bottom bands: dl below 3.0 gives the red first
     * colour, while dl of exactly 3.0 is still yellow because the yellow filters use gte on this
     * value. It must stay below downloadtop, or no feature could satisfy the yellow range.
     */
    double downloadbottom = 3.0;
    /**
     * Upload boundary for the second colour: ul of at least 3.0 is green, so ul 3.0 is green and
     * ul 2.99 is yellow. Like the download fields, it is read only while the filters are being
     * built.
     */
    double uploadtop = 3.0;
    /**
     * Upload boundary between yellow and red: ul from 1.0 up to but not including uploadtop is
     * yellow, and anything below 1.0, including zero or negative values, is red. It must stay
     * below uploadtop for the yellow upload range to be non-empty.
     */
    double uploadbottom = 1.0;

    /**
     * Registers one composite icon and one filtered SymbolLayer for each category and speed-band
     * pair on the given map. Every layer reads the source id AllSpeedSpots, which this method does
     * not add itself, and every image name and layer id is a fixed string, so a second call adds
     * the same ids again. Within a category the nine filters are disjoint and together cover every
     * numeric dl and ul pair, so an unclustered feature with one of the nine listed ve values
     * matches exactly one layer.
     */
    public void addSymbolLayers(Context context, MapboxMap mapboxMap) {

        // There are 81 unique SymbolLayers, one for each connection quality and category combination
        Bitmap greenGreenBase = getBitmapFromVectorDrawable(context, R.drawable.spot_icon_green_green, 40f, 40f);
        // In each base badge name, the first colour is the download band and the second is the
        // upload band, matching the order of the dl and ul tests in the filters below. Each badge
        // is reused by all nine categories, since join only reads from its inputs and draws into a
        // new bitmap.
        Bitmap greenYellowBase = getBitmapFromVectorDrawable(context, R.drawable.spot_icon_green_yellow, 40f, 40f);
        Bitmap greenRedBase = getBitmapFromVectorDrawable(context, R.drawable.spot_icon_green_red, 40f, 40f);
        Bitmap yellowGreenBase = getBitmapFromVectorDrawable(context, R.drawable.spot_icon_yellow_green, 40f, 40f);
        Bitmap yellowYellowBase = getBitmapFromVectorDrawable(context, R.drawable.spot_icon_yellow_yellow, 40f, 40f);
        Bitmap yellowRedBase = getBitmapFromVectorDrawable(context, R.drawable.spot_icon_yellow_red, 40f, 40f);
        Bitmap redGreenBase = getBitmapFromVectorDrawable(context, R.drawable.spot_icon_red_green, 40f, 40f);
        Bitmap redYellowBase = getBitmapFromVectorDrawable(context, R.drawable.spot_icon_red_yellow, 40f, 40f);
        Bitmap redRedBase = getBitmapFromVectorDrawable(context, R.drawable.spot_icon_red_red, 40f, 40f);

        // Glyphs are rasterised at the same 40 by 40 size as the badges, so join lays each one
        // exactly over its badge with no offset or scaling.
        Bitmap hotel = getBitmapFromVectorDrawable(context, R.drawable.spot_venue_hotel, 40f, 40f);
        Bitmap bar = getBitmapFromVectorDrawable(context, R.drawable.spot_venue_bar, 40f, 40f);
        Bitmap cafe = getBitmapFromVectorDrawable(context, R.drawable.spot_venue_cafe, 40f, 40f);
        Bitmap restaurant = getBitmapFromVectorDrawable(context, R.drawable.spot_venue_restaurant, 40f, 40f);
        Bitmap home = getBitmapFromVectorDrawable(context, R.drawable.spot_venue_home, 40f, 40f);
        Bitmap store = getBitmapFromVectorDrawable(context, R.drawable.spot_venue_store, 40f, 40f);
        Bitmap street = getBitmapFromVectorDrawable(context, R.drawable.spot_venue_street, 40f, 40f);
        Bitmap office = getBitmapFromVectorDrawable(context, R.drawable.spot_venue_office, 40f, 40f);
        Bitmap other = getBitmapFromVectorDrawable(context, R.drawable.spot_venue_other, 40f, 40f);

        // The image must be registered under this name before a layer can draw it, and the string
        // must equal the iconImage value below exactly; a mismatch in either spelling leaves the
        // layer with no icon to draw.
        mapboxMap.addImage("hotel_green_green", join(greenGreenBase, hotel));
        // The first argument is the layer id, which is camel case and distinct from the snake-case
        // image name. The second is the shared source id that all the layers in this method read
        // from.
        SymbolLayer hggSymbolLayer = new SymbolLayer("hotelGreenGreen", "AllSpeedSpots");
        // iconAllowOverlap(true) keeps an icon visible even when it collides with other symbols,
        // so closely spaced spots are all drawn instead of some being hidden.
        hggSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("hotel_green_green")
        );
        // all() requires every condition to hold, so this layer matches only an unclustered Hotel
        // feature with a fast download and a fast upload. For example, dl 15 and ul 4 give 15 >=
        // 12 and 4 >= 3, which selects the green_green badge. neq("cluster", true) leaves any
        // feature marked as a cluster to other layers.
        hggSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Hotel"), gte("dl", downloadtop), gte("ul", uploadtop)));
        // Layers added without a position go on top of those already present, so later categories
        // draw above earlier ones where icons from different features overlap.
        mapboxMap.addLayer(hggSymbolLayer);

        mapboxMap.addImage("hotel_green_yellow", join(greenYellowBase, hotel));
        SymbolLayer hgySymbolLayer = new SymbolLayer("hotelGreenYellow", "AllSpeedSpots");
        hgySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("hotel_green_yellow")
        );
        // The upload test is the half-open range from uploadbottom up to uploadtop, built from two
        // conditions. For example, ul 3.0 fails lt and falls through to hotel_green_green, while
        // ul 1.0 passes gte and stays here.
        hgySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Hotel"), gte("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(hgySymbolLayer);

        mapboxMap.addImage("hotel_green_red", join(greenRedBase, hotel));
        SymbolLayer hgrSymbolLayer = new SymbolLayer("hotelGreenRed", "AllSpeedSpots");
        hgrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("hotel_green_red")
        );
        // Red upload has only an upper bound, so ul 0.5, ul 0 and any negative value all land here
        // as long as dl is at least 12.
        hgrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Hotel"), gte("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(hgrSymbolLayer);

        mapboxMap.addImage("hotel_yellow_green", join(yellowGreenBase, hotel));
        SymbolLayer hygSymbolLayer = new SymbolLayer("hotelYellowGreen", "AllSpeedSpots");
        hygSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("hotel_yellow_green")
        );
        // Yellow download is dl from 3 up to but not including 12. For example, dl 12.0 goes to a
        // green layer, dl 11.9 stays here, and dl 3.0 stays here because the lower test is gte.
        hygSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Hotel"), gte("dl", downloadbottom), lt("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(hygSymbolLayer);

        mapboxMap.addImage("hotel_yellow_yellow", join(yellowYellowBase, hotel));
        SymbolLayer hyySymbolLayer = new SymbolLayer("hotelYellowYellow", "AllSpeedSpots");
        hyySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("hotel_yellow_yellow")
        );
        // This is the most constrained of the nine filters, with both ranges bounded on each side.
        // For example, dl 5 and ul 2 pass all four numeric tests: 5 >= 3, 5 < 12, 2 < 3 and 2 >=
        // 1.
        hyySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Hotel"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(hyySymbolLayer);

        mapboxMap.addImage("hotel_yellow_red", join(yellowRedBase, hotel));
        SymbolLayer hyrSymbolLayer = new SymbolLayer("hotelYellowRed", "AllSpeedSpots");
        hyrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("hotel_yellow_red")
        );
        // Worked case: dl 8 and ul 0.9 pass the yellow download range and fail ul >= 1, so the
        // hotel feature shows the yellow_red badge.
        hyrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Hotel"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(hyrSymbolLayer);

        mapboxMap.addImage("hotel_red_green", join(redGreenBase, hotel));
        SymbolLayer hrgSymbolLayer = new SymbolLayer("hotelRedGreen", "AllSpeedSpots");
        hrgSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("hotel_red_green")
        );
        // Red download has no lower bound. For example, dl 2.99 and ul 4 match here, while dl 3.0
        // with the same upload moves to hotel_yellow_green.
        hrgSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Hotel"), lt("dl", downloadbottom), gte("ul", uploadtop)));
        mapboxMap.addLayer(hrgSymbolLayer);

        mapboxMap.addImage("hotel_red_yellow", join(redYellowBase, hotel));
        SymbolLayer hryySymbolLayer = new SymbolLayer("hotelRedYellow", "AllSpeedSpots");
        hryySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("hotel_red_yellow")
        );
        // Worked case: dl 1 and ul 1 give red download and yellow upload, because ul 1 passes
        // gte(uploadbottom). Only ul below 1 would move the feature to hotel_red_red.
        hryySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Hotel"), lt("dl", downloadbottom), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(hryySymbolLayer);

        mapboxMap.addImage("hotel_red_red", join(redRedBase, hotel));
        SymbolLayer hrrSymbolLayer = new SymbolLayer("hotelRedRed", "AllSpeedSpots");
        hrrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("hotel_red_red")
        );
        // This catches the slowest spots. For example, dl 0 and ul 0 satisfy both lt tests, and a
        // feature reporting both speeds as zero is drawn with the red_red badge.
        hrrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Hotel"), lt("dl", downloadbottom), lt("ul", uploadbottom)));
        mapboxMap.addLayer(hrrSymbolLayer);

        // The Bar block repeats the same nine-band filter pattern and reuses the same nine badges,
        // changing only the glyph and the ve value. eq compares the string exactly, so a feature
        // whose ve is "bar" or "BAR" matches none of these layers.
        mapboxMap.addImage("bar_green_green", join(greenGreenBase, bar));
        SymbolLayer bggSymbolLayer = new SymbolLayer("barGreenGreen", "AllSpeedSpots");
        bggSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("bar_green_green")
        );
        // Worked case: a Bar feature with dl 20 and ul 10 passes both gte tests and gets
        // bar_green_green, and no other Bar layer can also match because each of the others
        // requires lt on dl or ul.
        bggSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Bar"), gte("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(bggSymbolLayer);

        mapboxMap.addImage("bar_green_yellow", join(greenYellowBase, bar));
        SymbolLayer bgySymbolLayer = new SymbolLayer("barGreenYellow", "AllSpeedSpots");
        bgySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("bar_green_yellow")
        );
        // With dl 12 and ul 2.5, dl is exactly at downloadtop and so counts as green, and ul sits
        // inside the yellow upload range, selecting bar_green_yellow.
        bgySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Bar"), gte("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(bgySymbolLayer);

        mapboxMap.addImage("bar_green_red", join(greenRedBase, bar));
        SymbolLayer bgrSymbolLayer = new SymbolLayer("barGreenRed", "AllSpeedSpots");
        bgrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("bar_green_red")
        );
        bgrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Bar"), gte("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(bgrSymbolLayer);

        mapboxMap.addImage("bar_yellow_green", join(yellowGreenBase, bar));
        SymbolLayer bygSymbolLayer = new SymbolLayer("barYellowGreen", "AllSpeedSpots");
        bygSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("bar_yellow_green")
        );
        bygSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Bar"), gte("dl", downloadbottom), lt("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(bygSymbolLayer);

        mapboxMap.addImage("bar_yellow_yellow", join(yellowYellowBase, bar));
        SymbolLayer byySymbolLayer = new SymbolLayer("barYellowYellow", "AllSpeedSpots");
        byySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("bar_yellow_yellow")
        );
        // Both middle ranges are bounded, so for example dl 3.0 with ul 2.999 matches here, but dl
        // 12.0 or ul 3.0 would not.
        byySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Bar"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(byySymbolLayer);

        mapboxMap.addImage("bar_yellow_red", join(yellowRedBase, bar));
        SymbolLayer byrSymbolLayer = new SymbolLayer("barYellowRed", "AllSpeedSpots");
        byrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("bar_yellow_red")
        );
        byrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Bar"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(byrSymbolLayer);

        mapboxMap.addImage("bar_red_green", join(redGreenBase, bar));
        SymbolLayer brgSymbolLayer = new SymbolLayer("barRedGreen", "AllSpeedSpots");
        brgSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("bar_red_green")
        );
        brgSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Bar"), lt("dl", downloadbottom), gte("ul", uploadtop)));
        mapboxMap.addLayer(brgSymbolLayer);

        mapboxMap.addImage("bar_red_yellow", join(redYellowBase, bar));
        SymbolLayer bryySymbolLayer = new SymbolLayer("barRedYellow", "AllSpeedSpots");
        bryySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("bar_red_yellow")
        );
        bryySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Bar"), lt("dl", downloadbottom), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(bryySymbolLayer);

        mapboxMap.addImage("bar_red_red", join(redRedBase, bar));
        SymbolLayer brrSymbolLayer = new SymbolLayer("barRedRed", "AllSpeedSpots");
        brrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("bar_red_red")
        );
        // Worked case: dl 2 and ul 0.2 fail every gte test, so of the nine Bar layers only this
        // one matches.
        brrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Bar"), lt("dl", downloadbottom), lt("ul", uploadbottom)));
        mapboxMap.addLayer(brrSymbolLayer);

        // The Cafe block follows the same band layout, with ve equal to "Cafe" and the cafe glyph
        // drawn over each badge. Image names and layer ids keep the category prefix so that they
        // stay unique across the 81 entries.
        mapboxMap.addImage("cafe_green_green", join(greenGreenBase, cafe));
        SymbolLayer cggSymbolLayer = new SymbolLayer("cafeGreenGreen", "AllSpeedSpots");
        cggSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("cafe_green_green")
        );
        cggSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Cafe"), gte("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(cggSymbolLayer);

        mapboxMap.addImage("cafe_green_yellow", join(greenYellowBase, cafe));
        SymbolLayer cgySymbolLayer = new SymbolLayer("cafeGreenYellow", "AllSpeedSpots");
        cgySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("cafe_green_yellow")
        );
        cgySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Cafe"), gte("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(cgySymbolLayer);

        mapboxMap.addImage("cafe_green_red", join(greenRedBase, cafe));
        SymbolLayer cgrSymbolLayer = new SymbolLayer("cafeGreenRed", "AllSpeedSpots");
        cgrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("cafe_green_red")
        );
        // Worked case: a Cafe with dl 30 and ul 0.8 has a green download and a red upload, because
        // 0.8 < uploadbottom, and lands on cafe_green_red.
        cgrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Cafe"), gte("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(cgrSymbolLayer);

        mapboxMap.addImage("cafe_yellow_green", join(yellowGreenBase, cafe));
        SymbolLayer cygSymbolLayer = new SymbolLayer("cafeYellowGreen", "AllSpeedSpots");
        cygSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("cafe_yellow_green")
        );
        cygSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Cafe"), gte("dl", downloadbottom), lt("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(cygSymbolLayer);

        mapboxMap.addImage("cafe_yellow_yellow", join(yellowYellowBase, cafe));
        SymbolLayer cyySymbolLayer = new SymbolLayer("cafeYellowYellow", "AllSpeedSpots");
        cyySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("cafe_yellow_yellow")
        );
        cyySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Cafe"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(cyySymbolLayer);

        mapboxMap.addImage("cafe_yellow_red", join(yellowRedBase, cafe));
        SymbolLayer cyrSymbolLayer = new SymbolLayer("cafeYellowRed", "AllSpeedSpots");
        cyrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("cafe_yellow_red")
        );
        // dl 4 and ul 0.99 give yellow download and red upload; raising ul to 1.0 would move this
        // feature to cafe_yellow_yellow.
        cyrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Cafe"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(cyrSymbolLayer);

        mapboxMap.addImage("cafe_red_green", join(redGreenBase, cafe));
        SymbolLayer crgSymbolLayer = new SymbolLayer("cafeRedGreen", "AllSpeedSpots");
        crgSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("cafe_red_green")
        );
        crgSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Cafe"), lt("dl", downloadbottom), gte("ul", uploadtop)));
        mapboxMap.addLayer(crgSymbolLayer);

        mapboxMap.addImage("cafe_red_yellow", join(redYellowBase, cafe));
        SymbolLayer cryySymbolLayer = new SymbolLayer("cafeRedYellow", "AllSpeedSpots");
        cryySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("cafe_red_yellow")
        );
        cryySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Cafe"), lt("dl", downloadbottom), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(cryySymbolLayer);

        mapboxMap.addImage("cafe_red_red", join(redRedBase, cafe));
        SymbolLayer crrSymbolLayer = new SymbolLayer("cafeRedRed", "AllSpeedSpots");
        crrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("cafe_red_red")
        );
        crrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Cafe"), lt("dl", downloadbottom), lt("ul", uploadbottom)));
        mapboxMap.addLayer(crrSymbolLayer);

        // The Restaurant block uses the same thresholds and badge order, with ve "Restaurant" and
        // the restaurant glyph.
        mapboxMap.addImage("restaurant_green_green", join(greenGreenBase, restaurant));
        SymbolLayer rggSymbolLayer = new SymbolLayer("restaurantGreenGreen", "AllSpeedSpots");
        rggSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("restaurant_green_green")
        );
        rggSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Restaurant"), gte("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(rggSymbolLayer);

        mapboxMap.addImage("restaurant_green_yellow", join(greenYellowBase, restaurant));
        SymbolLayer rgySymbolLayer = new SymbolLayer("restaurantGreenYellow", "AllSpeedSpots");
        rgySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("restaurant_green_yellow")
        );
        rgySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Restaurant"), gte("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(rgySymbolLayer);

        mapboxMap.addImage("restaurant_green_red", join(greenRedBase, restaurant));
        SymbolLayer rgrSymbolLayer = new SymbolLayer("restaurantGreenRed", "AllSpeedSpots");
        rgrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("restaurant_green_red")
        );
        rgrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Restaurant"), gte("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(rgrSymbolLayer);

        mapboxMap.addImage("restaurant_yellow_green", join(yellowGreenBase, restaurant));
        SymbolLayer rygSymbolLayer = new SymbolLayer("restaurantYellowGreen", "AllSpeedSpots");
        rygSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("restaurant_yellow_green")
        );
        rygSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Restaurant"), gte("dl", downloadbottom), lt("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(rygSymbolLayer);

        mapboxMap.addImage("restaurant_yellow_yellow", join(yellowYellowBase, restaurant));
        SymbolLayer ryySymbolLayer = new SymbolLayer("restaurantYellowYellow", "AllSpeedSpots");
        ryySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("restaurant_yellow_yellow")
        );
        // Worked case: a Restaurant with dl 10 and ul 1.5 passes 10 >= 3, 10 < 12, 1.5 < 3 and 1.5
        // >= 1, so it shows the yellow_yellow badge.
        ryySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Restaurant"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(ryySymbolLayer);

        mapboxMap.addImage("restaurant_yellow_red", join(yellowRedBase, restaurant));
        SymbolLayer ryrSymbolLayer = new SymbolLayer("restaurantYellowRed", "AllSpeedSpots");
        ryrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("restaurant_yellow_red")
        );
        ryrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Restaurant"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(ryrSymbolLayer);

        mapboxMap.addImage("restaurant_red_green", join(redGreenBase, restaurant));
        SymbolLayer rrgSymbolLayer = new SymbolLayer("restaurantRedGreen", "AllSpeedSpots");
        rrgSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("restaurant_red_green")
        );
        // dl 2.5 with ul 3.5 is a slow download with a fast upload, and it is the only Restaurant
        // filter those values satisfy.
        rrgSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Restaurant"), lt("dl", downloadbottom), gte("ul", uploadtop)));
        mapboxMap.addLayer(rrgSymbolLayer);

        mapboxMap.addImage("restaurant_red_yellow", join(redYellowBase, restaurant));
        SymbolLayer rryySymbolLayer = new SymbolLayer("restaurantRedYellow", "AllSpeedSpots");
        rryySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("restaurant_red_yellow")
        );
        rryySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Restaurant"), lt("dl", downloadbottom), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(rryySymbolLayer);

        mapboxMap.addImage("restaurant_red_red", join(redRedBase, restaurant));
        SymbolLayer rrrSymbolLayer = new SymbolLayer("restaurantRedRed", "AllSpeedSpots");
        rrrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("restaurant_red_red")
        );
        rrrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Restaurant"), lt("dl", downloadbottom), lt("ul", uploadbottom)));
        mapboxMap.addLayer(rrrSymbolLayer);

        // The Home block uses ve "Home". Its layer ids start with "home", so they do not collide
        // with the "hotel" ids even though both categories start with the same letter.
        mapboxMap.addImage("home_green_green", join(greenGreenBase, home));
        SymbolLayer hogSymbolLayer = new SymbolLayer("homeGreenGreen", "AllSpeedSpots");
        hogSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("home_green_green")
        );
        hogSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Home"), gte("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(hogSymbolLayer);

        mapboxMap.addImage("home_green_yellow", join(greenYellowBase, home));
        SymbolLayer hoySymbolLayer = new SymbolLayer("homeGreenYellow", "AllSpeedSpots");
        hoySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("home_green_yellow")
        );
        hoySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Home"), gte("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(hoySymbolLayer);

        mapboxMap.addImage("home_green_red", join(greenRedBase, home));
        SymbolLayer horSymbolLayer = new SymbolLayer("homeGreenRed", "AllSpeedSpots");
        horSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("home_green_red")
        );
        horSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Home"), gte("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(horSymbolLayer);

        mapboxMap.addImage("home_yellow_green", join(yellowGreenBase, home));
        SymbolLayer hyoSymbolLayer = new SymbolLayer("homeYellowGreen", "AllSpeedSpots");
        hyoSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("home_yellow_green")
        );
        hyoSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Home"), gte("dl", downloadbottom), lt("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(hyoSymbolLayer);

        mapboxMap.addImage("home_yellow_yellow", join(yellowYellowBase, home));
        // The variable names in this block differ from the usual pattern only to avoid reusing a
        // local name declared in the Hotel block; the layer id string is what the map uses.
        SymbolLayer hoyySymbolLayer = new SymbolLayer("homeYellowYellow", "AllSpeedSpots");
        hoyySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("home_yellow_yellow")
        );
        hoyySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Home"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(hoyySymbolLayer);

        mapboxMap.addImage("home_yellow_red", join(yellowRedBase, home));
        SymbolLayer hoyrSymbolLayer = new SymbolLayer("homeYellowRed", "AllSpeedSpots");
        hoyrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("home_yellow_red")
        );
        hoyrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Home"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(hoyrSymbolLayer);

        mapboxMap.addImage("home_red_green", join(redGreenBase, home));
        SymbolLayer horgSymbolLayer = new SymbolLayer("homeRedGreen", "AllSpeedSpots");
        horgSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("home_red_green")
        );
        horgSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Home"), lt("dl", downloadbottom), gte("ul", uploadtop)));
        mapboxMap.addLayer(horgSymbolLayer);

        mapboxMap.addImage("home_red_yellow", join(redYellowBase, home));
        SymbolLayer horySymbolLayer = new SymbolLayer("homeRedYellow", "AllSpeedSpots");
        horySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("home_red_yellow")
        );
        horySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Home"), lt("dl", downloadbottom), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(horySymbolLayer);

        mapboxMap.addImage("home_red_red", join(redRedBase, home));
        SymbolLayer horrSymbolLayer = new SymbolLayer("homeRedRed", "AllSpeedSpots");
        horrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("home_red_red")
        );
        // Worked case: a Home feature with dl 0.5 and ul 0.1 fails every gte threshold and is
        // drawn with home_red_red.
        horrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Home"), lt("dl", downloadbottom), lt("ul", uploadbottom)));
        mapboxMap.addLayer(horrSymbolLayer);

        // The Store block follows the same nine-band layout, with ve "Store" and the store glyph
        // drawn over the shared badges.
        mapboxMap.addImage("store_green_green", join(greenGreenBase, store));
        SymbolLayer sggSymbolLayer = new SymbolLayer("storeGreenGreen", "AllSpeedSpots");
        sggSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("store_green_green")
        );
        sggSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Store"), gte("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(sggSymbolLayer);

        mapboxMap.addImage("store_green_yellow", join(greenYellowBase, store));
        SymbolLayer sgySymbolLayer = new SymbolLayer("storeGreenYellow", "AllSpeedSpots");
        sgySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("store_green_yellow")
        );
        // Worked case: dl 50 and ul 1.0 select store_green_yellow, because the upload is exactly
        // at uploadbottom, which the gte test includes.
        sgySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Store"), gte("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(sgySymbolLayer);

        mapboxMap.addImage("store_green_red", join(greenRedBase, store));
        SymbolLayer sgrSymbolLayer = new SymbolLayer("storeGreenRed", "AllSpeedSpots");
        sgrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("store_green_red")
        );
        sgrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Store"), gte("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(sgrSymbolLayer);

        mapboxMap.addImage("store_yellow_green", join(yellowGreenBase, store));
        SymbolLayer sygSymbolLayer = new SymbolLayer("storeYellowGreen", "AllSpeedSpots");
        sygSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("store_yellow_green")
        );
        sygSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Store"), gte("dl", downloadbottom), lt("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(sygSymbolLayer);

        mapboxMap.addImage("store_yellow_yellow", join(yellowYellowBase, store));
        SymbolLayer syySymbolLayer = new SymbolLayer("storeYellowYellow", "AllSpeedSpots");
        syySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("store_yellow_yellow")
        );
        syySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Store"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(syySymbolLayer);

        mapboxMap.addImage("store_yellow_red", join(yellowRedBase, store));
        SymbolLayer syrSymbolLayer = new SymbolLayer("storeYellowRed", "AllSpeedSpots");
        syrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("store_yellow_red")
        );
        syrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Store"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(syrSymbolLayer);

        mapboxMap.addImage("store_red_green", join(redGreenBase, store));
        SymbolLayer srgSymbolLayer = new SymbolLayer("storeRedGreen", "AllSpeedSpots");
        srgSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("store_red_green")
        );
        // dl 0 with ul 100 still counts as red download and green upload, because neither band has
        // an upper limit beyond its own top threshold.
        srgSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Store"), lt("dl", downloadbottom), gte("ul", uploadtop)));
        mapboxMap.addLayer(srgSymbolLayer);

        mapboxMap.addImage("store_red_yellow", join(redYellowBase, store));
        SymbolLayer sryySymbolLayer = new SymbolLayer("storeRedYellow", "AllSpeedSpots");
        sryySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("store_red_yellow")
        );
        sryySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Store"), lt("dl", downloadbottom), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(sryySymbolLayer);

        mapboxMap.addImage("store_red_red", join(redRedBase, store));
        SymbolLayer srrSymbolLayer = new SymbolLayer("storeRedRed", "AllSpeedSpots");
        srrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("store_red_red")
        );
        srrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Store"), lt("dl", downloadbottom), lt("ul", uploadbottom)));
        mapboxMap.addLayer(srrSymbolLayer);

        // The Street block uses ve "Street". Its variable names start with "st" so they do not
        // clash with the Store block's "s" names in the same method scope.
        mapboxMap.addImage("street_green_green", join(greenGreenBase, street));
        SymbolLayer stggSymbolLayer = new SymbolLayer("streetGreenGreen", "AllSpeedSpots");
        stggSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("street_green_green")
        );
        stggSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Street"), gte("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(stggSymbolLayer);

        mapboxMap.addImage("street_green_yellow", join(greenYellowBase, street));
        SymbolLayer stgySymbolLayer = new SymbolLayer("streetGreenYellow", "AllSpeedSpots");
        stgySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("street_green_yellow")
        );
        stgySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Street"), gte("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(stgySymbolLayer);

        mapboxMap.addImage("street_green_red", join(greenRedBase, street));
        SymbolLayer stgrSymbolLayer = new SymbolLayer("streetGreenRed", "AllSpeedSpots");
        stgrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("street_green_red")
        );
        stgrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Street"), gte("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(stgrSymbolLayer);

        mapboxMap.addImage("street_yellow_green", join(yellowGreenBase, street));
        SymbolLayer stygSymbolLayer = new SymbolLayer("streetYellowGreen", "AllSpeedSpots");
        stygSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("street_yellow_green")
        );
        stygSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Street"), gte("dl", downloadbottom), lt("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(stygSymbolLayer);

        mapboxMap.addImage("street_yellow_yellow", join(yellowYellowBase, street));
        SymbolLayer styySymbolLayer = new SymbolLayer("streetYellowYellow", "AllSpeedSpots");
        styySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("street_yellow_yellow")
        );
        // Worked case: a Street feature with dl 6 and ul 2 sits in both middle ranges and gets
        // street_yellow_yellow.
        styySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Street"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(styySymbolLayer);

        mapboxMap.addImage("street_yellow_red", join(yellowRedBase, street));
        SymbolLayer styrSymbolLayer = new SymbolLayer("streetYellowRed", "AllSpeedSpots");
        styrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("street_yellow_red")
        );
        styrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Street"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(styrSymbolLayer);

        mapboxMap.addImage("street_red_green", join(redGreenBase, street));
        SymbolLayer strgSymbolLayer = new SymbolLayer("streetRedGreen", "AllSpeedSpots");
        strgSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("street_red_green")
        );
        strgSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Street"), lt("dl", downloadbottom), gte("ul", uploadtop)));
        mapboxMap.addLayer(strgSymbolLayer);

        mapboxMap.addImage("street_red_yellow", join(redYellowBase, street));
        SymbolLayer stryySymbolLayer = new SymbolLayer("streetRedYellow", "AllSpeedSpots");
        stryySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("street_red_yellow")
        );
        // dl 2 and ul 2.5 pass lt on dl, lt on ul and gte on ul, so the feature matches
        // street_red_yellow and no other Street layer.
        stryySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Street"), lt("dl", downloadbottom), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(stryySymbolLayer);

        mapboxMap.addImage("street_red_red", join(redRedBase, street));
        SymbolLayer strrSymbolLayer = new SymbolLayer("streetRedRed", "AllSpeedSpots");
        strrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("street_red_red")
        );
        strrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Street"), lt("dl", downloadbottom), lt("ul", uploadbottom)));
        mapboxMap.addLayer(strrSymbolLayer);

        // The Office block uses ve "Office" and the office glyph, with the same filter shapes as
        // the categories before it.
        mapboxMap.addImage("office_green_green", join(greenGreenBase, office));
        SymbolLayer oggSymbolLayer = new SymbolLayer("officeGreenGreen", "AllSpeedSpots");
        oggSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("office_green_green")
        );
        oggSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Office"), gte("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(oggSymbolLayer);

        mapboxMap.addImage("office_green_yellow", join(greenYellowBase, office));
        SymbolLayer ogySymbolLayer = new SymbolLayer("officeGreenYellow", "AllSpeedSpots");
        ogySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("office_green_yellow")
        );
        ogySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Office"), gte("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(ogySymbolLayer);

        mapboxMap.addImage("office_green_red", join(greenRedBase, office));
        SymbolLayer ogrSymbolLayer = new SymbolLayer("officeGreenRed", "AllSpeedSpots");
        ogrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("office_green_red")
        );
        ogrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Office"), gte("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(ogrSymbolLayer);

        mapboxMap.addImage("office_yellow_green", join(yellowGreenBase, office));
        SymbolLayer oygSymbolLayer = new SymbolLayer("officeYellowGreen", "AllSpeedSpots");
        oygSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("office_yellow_green")
        );
        oygSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Office"), gte("dl", downloadbottom), lt("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(oygSymbolLayer);

        mapboxMap.addImage("office_yellow_yellow", join(yellowYellowBase, office));
        SymbolLayer oyySymbolLayer = new SymbolLayer("officeYellowYellow", "AllSpeedSpots");
        oyySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("office_yellow_yellow")
        );
        // Worked case: an Office with dl 11.99 and ul 1.01 stays just inside both yellow ranges;
        // dl 12 or ul 1.0 would still keep the upload yellow, but dl 12 would turn the download
        // green.
        oyySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Office"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(oyySymbolLayer);

        mapboxMap.addImage("office_yellow_red", join(yellowRedBase, office));
        SymbolLayer oyrSymbolLayer = new SymbolLayer("officeYellowRed", "AllSpeedSpots");
        oyrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("office_yellow_red")
        );
        oyrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Office"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(oyrSymbolLayer);

        mapboxMap.addImage("office_red_green", join(redGreenBase, office));
        SymbolLayer orgSymbolLayer = new SymbolLayer("officeRedGreen", "AllSpeedSpots");
        orgSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("office_red_green")
        );
        orgSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Office"), lt("dl", downloadbottom), gte("ul", uploadtop)));
        mapboxMap.addLayer(orgSymbolLayer);

        mapboxMap.addImage("office_red_yellow", join(redYellowBase, office));
        SymbolLayer oryySymbolLayer = new SymbolLayer("officeRedYellow", "AllSpeedSpots");
        oryySymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("office_red_yellow")
        );
        oryySymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Office"), lt("dl", downloadbottom), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(oryySymbolLayer);

        mapboxMap.addImage("office_red_red", join(redRedBase, office));
        SymbolLayer orrSymbolLayer = new SymbolLayer("officeRedRed", "AllSpeedSpots");
        orrSymbolLayer.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("office_red_red")
        );
        // dl 1 and ul 0 select office_red_red, so an office spot with no measured upload still
        // appears, in the slowest badge.
        orrSymbolLayer.setFilter(all(neq("cluster", true), eq("ve", "Office"), lt("dl", downloadbottom), lt("ul", uploadbottom)));
        mapboxMap.addLayer(orrSymbolLayer);

        // "Other" is matched as an ordinary literal like the other eight categories, not as a
        // fallback. A feature whose ve holds any other string, or no ve at all, matches none of
        // the layers built here and is not drawn by them.
        mapboxMap.addImage("other_green_green", join(greenGreenBase, other));
        // These variable names carry a trailing 1 because the Office block already declared the
        // same local names in this method, and Java does not allow a second declaration in the
        // same scope.
        SymbolLayer oggSymbolLayer1 = new SymbolLayer("otherGreenGreen", "AllSpeedSpots");
        oggSymbolLayer1.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("other_green_green")
        );
        oggSymbolLayer1.setFilter(all(neq("cluster", true), eq("ve", "Other"), gte("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(oggSymbolLayer1);

        mapboxMap.addImage("other_green_yellow", join(greenYellowBase, other));
        SymbolLayer ogySymbolLayer1 = new SymbolLayer("otherGreenYellow", "AllSpeedSpots");
        ogySymbolLayer1.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("other_green_yellow")
        );
        ogySymbolLayer1.setFilter(all(neq("cluster", true), eq("ve", "Other"), gte("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(ogySymbolLayer1);

        mapboxMap.addImage("other_green_red", join(greenRedBase, other));
        SymbolLayer ogrSymbolLayer1 = new SymbolLayer("otherGreenRed", "AllSpeedSpots");
        ogrSymbolLayer1.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("other_green_red")
        );
        ogrSymbolLayer1.setFilter(all(neq("cluster", true), eq("ve", "Other"), gte("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(ogrSymbolLayer1);

        mapboxMap.addImage("other_yellow_green", join(yellowGreenBase, other));
        SymbolLayer oygSymbolLayer1 = new SymbolLayer("otherYellowGreen", "AllSpeedSpots");
        oygSymbolLayer1.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("other_yellow_green")
        );
        oygSymbolLayer1.setFilter(all(neq("cluster", true), eq("ve", "Other"), gte("dl", downloadbottom), lt("dl", downloadtop), gte("ul", uploadtop)));
        mapboxMap.addLayer(oygSymbolLayer1);

        mapboxMap.addImage("other_yellow_yellow", join(yellowYellowBase, other));
        SymbolLayer oyySymbolLayer1 = new SymbolLayer("otherYellowYellow", "AllSpeedSpots");
        oyySymbolLayer1.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("other_yellow_yellow")
        );
        // Worked case: an Other feature with dl 3 and ul 1 sits exactly on both lower bounds,
        // passes both gte tests and both lt tests, and gets other_yellow_yellow.
        oyySymbolLayer1.setFilter(all(neq("cluster", true), eq("ve", "Other"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(oyySymbolLayer1);

        mapboxMap.addImage("other_yellow_red", join(yellowRedBase, other));
        SymbolLayer oyrSymbolLayer1 = new SymbolLayer("otherYellowRed", "AllSpeedSpots");
        oyrSymbolLayer1.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("other_yellow_red")
        );
        oyrSymbolLayer1.setFilter(all(neq("cluster", true), eq("ve", "Other"), gte("dl", downloadbottom), lt("dl", downloadtop), lt("ul", uploadbottom)));
        mapboxMap.addLayer(oyrSymbolLayer1);

        mapboxMap.addImage("other_red_green", join(redGreenBase, other));
        SymbolLayer orgSymbolLayer1 = new SymbolLayer("otherRedGreen", "AllSpeedSpots");
        orgSymbolLayer1.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("other_red_green")
        );
        orgSymbolLayer1.setFilter(all(neq("cluster", true), eq("ve", "Other"), lt("dl", downloadbottom), gte("ul", uploadtop)));
        mapboxMap.addLayer(orgSymbolLayer1);

        mapboxMap.addImage("other_red_yellow", join(redYellowBase, other));
        SymbolLayer oryySymbolLayer1 = new SymbolLayer("otherRedYellow", "AllSpeedSpots");
        oryySymbolLayer1.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("other_red_yellow")
        );
        oryySymbolLayer1.setFilter(all(neq("cluster", true), eq("ve", "Other"), lt("dl", downloadbottom), lt("ul", uploadtop), gte("ul", uploadbottom)));
        mapboxMap.addLayer(oryySymbolLayer1);

        mapboxMap.addImage("other_red_red", join(redRedBase, other));
        SymbolLayer orrSymbolLayer1 = new SymbolLayer("otherRedRed", "AllSpeedSpots");
        orrSymbolLayer1.withProperties(
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconImage("other_red_red")
        );
        orrSymbolLayer1.setFilter(all(neq("cluster", true), eq("ve", "Other"), lt("dl", downloadbottom), lt("ul", uploadbottom)));
        // This is the last layer added, so among the layers created here it draws topmost wherever
        // its icons overlap those of other features.
        mapboxMap.addLayer(orrSymbolLayer1);
    }

    /**
     * Rasterises a drawable resource into a new ARGB_8888 bitmap whose size is the given width and
     * height converted from dp to pixels and truncated to whole pixels. The drawable is stretched
     * to fill the whole bitmap, so its own intrinsic size does not matter. The alpha channel is
     * kept, which join relies on to let a badge show through the transparent parts of a glyph.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, @DrawableRes int drawableId, float width, float height) {
        // ContextCompat resolves the resource through the context, so the drawable is loaded with
        // that context's resources and theme.
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        // The int cast truncates rather than rounds. For example, 40 dp at density 1.33 gives
        // 53.2, which becomes a 53-pixel edge. A width or height that truncates to 0 makes
        // Bitmap.createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap((int) dipToPixels(context, width), (int) dipToPixels(context, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the full canvas is what makes the drawable paint at all; a
        // drawable's default bounds are empty, and without this call draw() would leave the bitmap
        // transparent.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Converts a dp value to pixels for the device's display by multiplying by the display
     * density. For example, 40 dp gives 40 px at density 1.0, 80 px at 2.0 and 120 px at 3.0. The
     * float result is not rounded; callers decide how to round it.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Returns a new bitmap with bitmap2 painted over bitmap1, both anchored at the top-left
     * corner, and leaves both inputs unchanged. The output takes bitmap1's size and config, so any
     * part of bitmap2 beyond that size is clipped, and a smaller bitmap2 leaves the base visible
     * along the right and bottom. Here both inputs are made at 40 dp, so they line up exactly.
     */
    public static Bitmap join(Bitmap bitmap1, Bitmap bitmap2) {
        // The config comes from the base bitmap, which is ARGB_8888 for every call in this class,
        // so the composite keeps transparency around the badge shape.
        Bitmap overlayed = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), bitmap1.getConfig());
        Canvas canvas = new Canvas(overlayed);

        // An identity Matrix draws the base at the origin without scaling, and a null Paint uses
        // default drawing. Drawing the base first puts it at the bottom of the stack.
        canvas.drawBitmap(bitmap1, new Matrix(), null);
        // The glyph is drawn second so it sits on top; wherever its pixels are transparent, the
        // base colours underneath stay visible in the result.
        canvas.drawBitmap(bitmap2, 0f, 0f, null);

        return overlayed;
    }


}
