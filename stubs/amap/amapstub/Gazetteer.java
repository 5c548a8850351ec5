// Stands in for AMap's place data behind its web services (geocoding, input tips, reverse geocoding):
// the places of gazetteer.tsv, which the Robolectric shadows of this folder search instead of AMap's servers.
package amapstub;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Gazetteer {

    /** One row: a whole city (district and street empty), a district (street empty) or a street. */
    public static class Place {
        public String province, city, district, street;
        public double lat, lng;

        /** The most specific name of the place. */
        public String name() {
            return !street.isEmpty() ? street : !district.isEmpty() ? district : city;
        }

        /** The name one level up: the district of a street, the city of a district, the province of a city. */
        public String parent() {
            return !street.isEmpty() ? district : !district.isEmpty() ? city : province;
        }

        /** Formatted address; a municipality's name is written once. */
        public String text() {
            return (province.equals(city) ? "" : province) + city + district + street;
        }

        int depth() {
            return (district.isEmpty() ? 0 : 1) + (street.isEmpty() ? 0 : 1);
        }

        boolean inCity(String c) {
            return c == null || c.isEmpty() || (province + city).contains(c);
        }
    }

    public static final List<Place> PLACES = load();

    private static List<Place> load() {
        List<Place> places = new ArrayList<>();
        try (InputStream in = Gazetteer.class.getResourceAsStream("gazetteer.tsv")) {
            byte[] data = in != null ? in.readAllBytes()
                    : Files.readAllBytes(new File("stubs/amap/amapstub/gazetteer.tsv").toPath());
            for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
                String[] f = line.split("\t", -1);
                if (line.startsWith("#") || f.length < 6) continue;
                Place p = new Place();
                p.province = f[0];
                p.city = f[1];
                p.district = f[2];
                p.street = f[3];
                p.lat = Double.parseDouble(f[4]);
                p.lng = Double.parseDouble(f[5].trim());
                places.add(p);
            }
        } catch (Exception e) {
            throw new IllegalStateException("gazetteer.tsv unreadable", e);
        }
        return places;
    }

    /** The most specific place of the city whose city (unless the city scope names it), district and street appear in
     *  the text; null if none. */
    public static Place geocode(String text, String city) {
        String t = text == null ? "" : text;
        boolean scoped = city != null && !city.isEmpty();
        Place best = null;
        for (Place p : PLACES) {
            if (p.inCity(city) && (t.contains(p.city) || scoped && p.city.contains(city))
                    && t.contains(p.district) && t.contains(p.street) && (best == null || p.depth() > best.depth())) {
                best = p;
            }
        }
        return best;
    }

    /** Places of the city whose names contain the keyword, at most ten. */
    public static List<Place> tips(String keyword, String city) {
        List<Place> found = new ArrayList<>();
        for (Place p : PLACES) {
            if (found.size() < 10 && keyword != null && !keyword.isEmpty() && p.inCity(city)
                    && (p.province + p.city + p.district + p.street).contains(keyword)) {
                found.add(p);
            }
        }
        return found;
    }

    /** The nearest place within maxMetres of the point, or null. */
    public static Place nearest(double lat, double lng, double maxMetres) {
        Place best = null;
        for (Place p : PLACES) {
            double d = metres(lat, lng, p.lat, p.lng);
            if (d <= maxMetres && (best == null || d < metres(lat, lng, best.lat, best.lng))) {
                best = p;
            }
        }
        return best;
    }

    /** Great-circle (haversine) distance in metres. */
    public static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Answers come later on the main thread, as the SDK's answers from the network do. */
    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
