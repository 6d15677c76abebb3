/*
 * WeatherStub: a small stand-in, for this machine, for the servers the app talks to and that can't
 * be reached here: NMC (/rest/weather, /rest/hourly), the user's own online server (/v1/weather),
 * Open-Meteo (/v1/forecast, /v1/air-quality, /v1/search) and weather.com.cn's trend pages
 * (/calendar_new/{YYYY}/{code}_{YYYYMM}.html). Every answer is computed from the request (place,
 * station, time); nothing is read from files. The app is pointed at it with the system property
 * brireto.upstream=http://127.0.0.1:PORT. Run: java stubs/WeatherStub.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherStub {
    /** NMC stations this stand-in knows: code -> latitude, longitude. */
    static final Map<String, double[]> STATIONS = Map.of("Wqsps", new double[] {39.9042, 116.4074});

    /** Places the geocoding search filters by name: name, admin1, country, lat, lon, timezone. */
    static final String[][] PLACES = {
        {"北京", "北京", "中国", "39.9042", "116.4074", "Asia/Shanghai"},
        {"上海", "上海", "中国", "31.2304", "121.4737", "Asia/Shanghai"},
        {"香港", "香港", "中国", "22.3193", "114.1694", "Asia/Hong_Kong"},
        {"东京", "东京都", "日本", "35.6895", "139.6917", "Asia/Tokyo"},
        {"伦敦", "英格兰", "英国", "51.5074", "-0.1278", "Europe/London"},
        {"London", "Ontario", "Canada", "42.9849", "-81.2453", "America/Toronto"},
        {"巴黎", "法兰西岛", "法国", "48.8566", "2.3522", "Europe/Paris"},
        {"迪拜", "迪拜", "阿联酋", "25.2048", "55.2708", "Asia/Dubai"},
        {"纽约", "纽约州", "美国", "40.7128", "-74.0060", "America/New_York"},
        {"悉尼", "新南威尔士", "澳大利亚", "-33.8688", "151.2093", "Australia/Sydney"},
    };

    // NMC icon numbers and their texts, and the WMO codes Open-Meteo uses for the same kinds.
    static final String[] NMC_ICON = {"0", "1", "2", "7", "8", "3", "18", "14"};
    static final String[] NMC_TEXT = {"晴", "多云", "阴", "小雨", "中雨", "阵雨", "雾", "小雪"};
    static final int[] WMO = {0, 2, 3, 61, 63, 80, 45, 71};
    static final ZoneOffset CHINA = ZoneOffset.ofHours(8);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WeatherStub::handle);
        server.start();
        System.out.println("WeatherStub listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        long now = Instant.now().getEpochSecond();
        String body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (path.equals("/rest/weather")) body = nmcWeather(q.getOrDefault("stationid", ""), now);
            else if (path.equals("/rest/hourly")) body = nmcHourly(q.getOrDefault("stationid", ""), now);
            else if (path.equals("/v1/weather")) body = onlineBundle(q, now);
            else if (path.equals("/v1/forecast")) body = forecast(q, now);
            else if (path.equals("/v1/air-quality")) body = airQuality(q, now);
            else if (path.equals("/v1/search")) body = search(q);
            else if (path.startsWith("/calendar_new/")) {
                body = trendPage(path);
                type = "text/html; charset=utf-8";
            } else {
                status = 404;
                body = "{\"error\":true,\"reason\":\"not found\"}";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":true,\"reason\":\"" + e + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- the weather model: everything follows from latitude, longitude and time ----

    /** Air temperature (°C): colder with latitude and in the local winter, warmest at 15h. */
    static double temperature(double lat, double lon, long epoch) {
        double hour = ((epoch / 3600.0 + lon / 15.0) % 24 + 24) % 24;
        double dayOfYear = LocalDate.ofInstant(Instant.ofEpochSecond(epoch), ZoneOffset.UTC).getDayOfYear();
        double winter = Math.cos(2 * Math.PI * (dayOfYear - 15) / 365.25) * Math.signum(lat == 0 ? 1 : lat);
        double mean = 27 - 0.45 * Math.abs(lat) - winter * 0.35 * Math.abs(lat);
        return round1(mean + 5 * Math.sin(2 * Math.PI * (hour - 9) / 24));
    }

    /** Index into the kinds of weather for a place and a 6-hour block; below freezing rain falls as snow. */
    static int kind(double lat, double lon, long epoch) {
        long block = Math.floorDiv(epoch, 6 * 3600);
        int h = (int) Math.floorMod((long) (lat * 100) * 31 + (long) (lon * 100) * 17 + block * 7919, 8L);
        double t = temperature(lat, lon, epoch);
        if (h == 7 && t > 0) return 3;
        if (h >= 3 && h <= 5 && t < 0) return 7;
        return h;
    }

    static double precipitation(int kind) {
        return kind == 3 ? 0.8 : kind == 4 ? 2.6 : kind == 5 ? 1.5 : kind == 7 ? 0.6 : 0.0;
    }

    static int humidity(double lat, double lon, long epoch) {
        return 30 + (int) Math.floorMod((long) (lat * 7 + lon * 3) + epoch / 10800, 55L);
    }

    static double pm25(double lat, double lon, long epoch) {
        return 8 + Math.floorMod((long) (lat * 13 + lon * 11) + epoch / 3600, 140L);
    }

    /** China's AQI for a PM2.5 concentration. */
    static int aqiOf(double pm25) {
        double[] bp = {0, 35, 75, 115, 150, 250, 350, 500};
        int[] iaqi = {0, 50, 100, 150, 200, 300, 400, 500};
        for (int k = 1; k < bp.length; k++) {
            if (pm25 <= bp[k]) return (int) Math.round(iaqi[k - 1] + (iaqi[k] - iaqi[k - 1]) * (pm25 - bp[k - 1]) / (bp[k] - bp[k - 1]));
        }
        return 500;
    }

    static String aqiGrade(int aqi) {
        String[] grades = {"一级", "二级", "三级", "四级", "五级", "六级"};
        int[] upper = {50, 100, 150, 200, 300};
        for (int i = 0; i < upper.length; i++) if (aqi <= upper[i]) return grades[i];
        return grades[5];
    }

    static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    static String str(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static double num(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) throw new IllegalArgumentException("missing " + key);
        return Double.parseDouble(v);
    }

    /** Offset of a place's solar time, whole hours, as Open-Meteo's timezone=auto gives. */
    static ZoneOffset zoneOf(double lon) {
        // The offset comes from longitude alone. Open-Meteo's timezone=auto differs: it resolves
        // the coordinates to the local time zone they lie in.
        return ZoneOffset.ofHours((int) Math.round(lon / 15.0));
    }

    // ---- NMC ----

    static String nmcWeather(String station, long now) {
        double[] at = STATIONS.get(station);
        if (at == null) return "{\"msg\":\"success\",\"code\":0,\"data\":null}";
        double lat = at[0], lon = at[1];
        DateTimeFormatter stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        LocalDateTime local = LocalDateTime.ofEpochSecond(now / 3600 * 3600, 0, CHINA);
        int kind = kind(lat, lon, now);
        double pm = pm25(lat, lon, now);
        int aqi = aqiOf(pm);
        LocalDate today = local.toLocalDate();
        StringBuilder days = new StringBuilder();
        for (int d = 0; d < 7; d++) {
            LocalDate date = today.plusDays(d);
            long noon = date.atTime(14, 0).toEpochSecond(CHINA);
            long night = date.atTime(23, 0).toEpochSecond(CHINA);
            int dk = kind(lat, lon, noon), nk = kind(lat, lon, night);
            if (d > 0) days.append(',');
            days.append("{\"date\":\"").append(date).append("\",\"day\":{\"weather\":{\"temperature\":\"")
                .append(Math.round(temperature(lat, lon, noon) + 2)).append("\",\"info\":\"").append(NMC_TEXT[dk])
                .append("\",\"img\":\"").append(NMC_ICON[dk]).append("\"},\"wind\":{\"direct\":\"北风\",\"power\":\"3级\"}},")
                .append("\"night\":{\"weather\":{\"temperature\":\"").append(Math.round(temperature(lat, lon, night + 6 * 3600) - 2))
                .append("\",\"info\":\"").append(NMC_TEXT[nk]).append("\",\"img\":\"").append(NMC_ICON[nk])
                .append("\"},\"wind\":{\"direct\":\"北风\",\"power\":\"2级\"}},\"precipitation\":")
                .append(precipitation(dk) + precipitation(nk)).append('}');
        }
        double temp = temperature(lat, lon, now);
        return "{\"msg\":\"success\",\"code\":0,\"data\":{"
            + "\"real\":{\"publish_time\":\"" + local.format(stamp) + "\","
            + "\"weather\":{\"temperature\":" + temp + ",\"humidity\":" + humidity(lat, lon, now)
            + ",\"airpressure\":" + (1030 - Math.round(Math.abs(temp))) + ",\"rain\":" + precipitation(kind)
            + ",\"info\":\"" + NMC_TEXT[kind] + "\",\"img\":\"" + NMC_ICON[kind] + "\",\"feelst\":" + round1(temp - 2.5) + "},"
            + "\"wind\":{\"direct\":\"北风\",\"degree\":" + (now / 3600 % 360) + ",\"power\":\"3级\",\"speed\":" + round1(2 + now / 3600 % 6) + "},"
            + "\"sunriseSunset\":{\"sunrise\":\"" + today + " 07:00\",\"sunset\":\"" + today + " 17:30\"}},"
            + "\"predict\":{\"detail\":[" + days + "]},"
            + "\"air\":{\"aqi\":" + aqi + ",\"text\":\"" + aqiGrade(aqi) + "\",\"forecasttime\":\"" + local.format(stamp) + "\"}}}";
    }

    static String nmcHourly(String station, long now) {
        double[] at = STATIONS.get(station);
        if (at == null) return "{\"msg\":\"success\",\"code\":0,\"data\":null}";
        DateTimeFormatter stamp = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
        StringBuilder out = new StringBuilder("{\"msg\":\"success\",\"code\":0,\"data\":{\"hourly\":[");
        long start = now / 3600 * 3600 - 3 * 3600;
        for (int i = 0; i < 52; i++) {
            long t = start + i * 3600L;
            int k = kind(at[0], at[1], t);
            if (i > 0) out.append(',');
            out.append("{\"time\":\"").append(LocalDateTime.ofEpochSecond(t, 0, CHINA).format(stamp))
                .append("\",\"text\":\"").append(NMC_TEXT[k]).append("\",\"code\":\"").append(NMC_ICON[k])
                .append("\",\"temperature\":").append(temperature(at[0], at[1], t))
                .append(",\"precipitation\":").append(precipitation(k))
                .append(",\"humidity\":").append(humidity(at[0], at[1], t))
                .append(",\"visibility\":").append(k == 6 ? 0.8 : 12.0)
                .append(",\"totalCloudCover\":").append(k == 0 ? 5 : k == 1 ? 50 : 90).append('}');
        }
        return out.append("]}}").toString();
    }

    // ---- the online server ----

    static String onlineBundle(Map<String, String> q, long now) {
        double lat = num(q, "lat"), lon = num(q, "lon");
        ZoneOffset zone = zoneOf(lon);
        DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
        int kind = kind(lat, lon, now);
        double temp = temperature(lat, lon, now);
        StringBuilder hourly = new StringBuilder();
        long hour = now / 3600 * 3600;
        for (int i = 0; i < 48; i++) {
            long t = hour + i * 3600L;
            int k = kind(lat, lon, t);
            int localHour = LocalDateTime.ofEpochSecond(t, 0, zone).getHour();
            if (i > 0) hourly.append(',');
            hourly.append("{\"time\":\"").append(LocalDateTime.ofEpochSecond(t, 0, zone).format(iso))
                .append("\",\"temperature\":").append(temperature(lat, lon, t))
                .append(",\"precipitationProbability\":").append(precipitation(k) > 0 ? 70 : 10)
                .append(",\"weatherCode\":").append(WMO[k]).append(",\"isDay\":").append(localHour >= 7 && localHour < 18)
                .append(",\"precipitationMm\":").append(precipitation(k)).append('}');
        }
        StringBuilder daily = new StringBuilder();
        LocalDate today = LocalDateTime.ofEpochSecond(now, 0, zone).toLocalDate();
        for (int d = 0; d < 7; d++) {
            LocalDate date = today.plusDays(d);
            long morning = date.atTime(8, 0).toEpochSecond(zone), evening = date.atTime(20, 0).toEpochSecond(zone);
            long afternoon = date.atTime(15, 0).toEpochSecond(zone), dawn = date.atTime(5, 0).toEpochSecond(zone);
            if (d > 0) daily.append(',');
            daily.append("{\"date\":\"").append(date.toString().replace("-", ""))
                .append("\",\"weatherCode\":").append(WMO[kind(lat, lon, afternoon)])
                .append(",\"tempMax\":").append(temperature(lat, lon, afternoon))
                .append(",\"tempMin\":").append(temperature(lat, lon, dawn))
                .append(",\"morningCode\":").append(WMO[kind(lat, lon, morning)])
                .append(",\"eveningCode\":").append(WMO[kind(lat, lon, evening)])
                .append(",\"morningTemp\":").append(temperature(lat, lon, morning))
                .append(",\"eveningTemp\":").append(temperature(lat, lon, evening)).append('}');
        }
        String air = "";
        if ("true".equals(q.get("air"))) {
            double pm = pm25(lat, lon, now);
            int aqi = aqiOf(pm);
            air = ",\"air\":{\"aqi\":" + aqi + ",\"level\":\"" + aqiGrade(aqi) + "\",\"pm25\":" + pm + ",\"pm10\":" + round1(pm * 1.6) + "}";
        }
        String place = "{\"id\":" + str(q.getOrDefault("id", "")) + ",\"name\":" + str(q.getOrDefault("name", ""))
            + ",\"admin1\":" + str(q.getOrDefault("admin1", "")) + ",\"admin2\":" + str(q.getOrDefault("admin2", ""))
            + ",\"lat\":" + lat + ",\"lon\":" + lon + ",\"timezone\":" + str(q.getOrDefault("timezone", "Asia/Shanghai"))
            + ",\"nmcCode\":" + str(q.getOrDefault("nmc", "")) + "}";
        return "{\"schemaVersion\":1,\"generatedAt\":" + now + ",\"source\":\"online\",\"place\":" + place
            + ",\"current\":{\"time\":\"" + LocalDateTime.ofEpochSecond(now, 0, zone).format(iso) + "\",\"temperature\":" + temp
            + ",\"apparentTemperature\":" + round1(temp - 2) + ",\"humidity\":" + humidity(lat, lon, now)
            + ",\"precipitation\":" + precipitation(kind) + ",\"weatherCode\":" + WMO[kind]
            + ",\"pressure\":1016.0,\"windSpeed\":12.0,\"windDirection\":180}"
            + ",\"hourly\":[" + hourly + "],\"daily\":[" + daily + "]" + air + ",\"notes\":[\"在线服务器数据\"]}";
    }

    // ---- Open-Meteo ----

    static String forecast(Map<String, String> q, long now) {
        // The variable lists and the timezone in the request are ignored, and the same fixed
        // fields always come back in the longitude-based local time. Open-Meteo instead returns
        // only the variables asked for and uses GMT when no timezone is given.
        double lat = num(q, "latitude"), lon = num(q, "longitude");
        int past = Integer.parseInt(q.getOrDefault("past_days", "0"));
        int days = Integer.parseInt(q.getOrDefault("forecast_days", "7"));
        ZoneOffset zone = zoneOf(lon);
        DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
        LocalDate first = LocalDateTime.ofEpochSecond(now, 0, zone).toLocalDate().minusDays(past);
        List<String> time = new ArrayList<>(), temp = new ArrayList<>(), prob = new ArrayList<>(), code = new ArrayList<>(),
            isDay = new ArrayList<>(), dew = new ArrayList<>(), vis = new ArrayList<>(), uv = new ArrayList<>();
        for (int i = 0; i < (past + days) * 24; i++) {
            LocalDateTime at = first.atStartOfDay().plusHours(i);
            long t = at.toEpochSecond(zone);
            int k = kind(lat, lon, t);
            double c = temperature(lat, lon, t);
            boolean day = at.getHour() >= 7 && at.getHour() < 18;
            time.add("\"" + at.format(iso) + "\"");
            temp.add(String.valueOf(c));
            prob.add(String.valueOf(precipitation(k) > 0 ? 70 : 10));
            code.add(String.valueOf(WMO[k]));
            isDay.add(day ? "1" : "0");
            dew.add(String.valueOf(round1(c - (100 - humidity(lat, lon, t)) / 5.0)));
            vis.add(String.valueOf(k == 6 ? 800.0 : 24000.0));
            uv.add(String.valueOf(day ? round1(6 * Math.sin(Math.PI * (at.getHour() - 7) / 11)) : 0.0));
        }
        List<String> dTime = new ArrayList<>(), dCode = new ArrayList<>(), dMax = new ArrayList<>(), dMin = new ArrayList<>(),
            dProb = new ArrayList<>(), rise = new ArrayList<>(), set = new ArrayList<>(), dUv = new ArrayList<>();
        for (int d = 0; d < past + days; d++) {
            LocalDate date = first.plusDays(d);
            long afternoon = date.atTime(15, 0).toEpochSecond(zone);
            int k = kind(lat, lon, afternoon);
            dTime.add("\"" + date + "\"");
            dCode.add(String.valueOf(WMO[k]));
            // The daily maximum, minimum and precipitation probability are single readings at
            // 15:00 and 03:00. Open-Meteo instead aggregates its daily values over all hours of
            // the day.
            dMax.add(String.valueOf(temperature(lat, lon, afternoon)));
            dMin.add(String.valueOf(temperature(lat, lon, date.atTime(3, 0).toEpochSecond(zone))));
            dProb.add(String.valueOf(precipitation(k) > 0 ? 70 : 10));
            // Sunrise and sunset are fixed at 07:00 and 17:30 for every date and place, and the
            // daily UV maximum is always 6.0. Open-Meteo computes them for the date and
            // coordinates.
            rise.add("\"" + date + "T07:00\"");
            set.add("\"" + date + "T17:30\"");
            dUv.add("6.0");
        }
        long hour = now / 3600 * 3600;
        int k = kind(lat, lon, now);
        LocalDateTime local = LocalDateTime.ofEpochSecond(hour, 0, zone);
        double c = temperature(lat, lon, now);
        // Pressure, wind speed and gusts are constants, and wind direction follows only the hour
        // count since the epoch. Open-Meteo gives modelled values for the place.
        return "{\"latitude\":" + lat + ",\"longitude\":" + lon + ",\"utc_offset_seconds\":" + zone.getTotalSeconds()
            + ",\"current\":{\"time\":\"" + local.format(iso) + "\",\"temperature_2m\":" + c
            + ",\"relative_humidity_2m\":" + humidity(lat, lon, now) + ",\"apparent_temperature\":" + round1(c - 2)
            + ",\"is_day\":" + (local.getHour() >= 7 && local.getHour() < 18 ? 1 : 0)
            + ",\"precipitation\":" + precipitation(k) + ",\"weather_code\":" + WMO[k] + ",\"cloud_cover\":" + (k == 0 ? 5 : 80)
            + ",\"pressure_msl\":1016.2,\"wind_speed_10m\":11.5,\"wind_direction_10m\":" + (now / 3600 % 360)
            + ",\"wind_gusts_10m\":24.1},"
            + "\"hourly\":{\"time\":" + time + ",\"temperature_2m\":" + temp + ",\"precipitation_probability\":" + prob
            + ",\"weather_code\":" + code + ",\"is_day\":" + isDay + ",\"dew_point_2m\":" + dew + ",\"visibility\":" + vis
            + ",\"uv_index\":" + uv + "},"
            + "\"daily\":{\"time\":" + dTime + ",\"weather_code\":" + dCode + ",\"temperature_2m_max\":" + dMax
            + ",\"temperature_2m_min\":" + dMin + ",\"precipitation_probability_max\":" + dProb + ",\"sunrise\":" + rise
            + ",\"sunset\":" + set + ",\"uv_index_max\":" + dUv + "}}";
    }

    static String airQuality(Map<String, String> q, long now) {
        double lat = num(q, "latitude"), lon = num(q, "longitude");
        int past = Integer.parseInt(q.getOrDefault("past_days", "0"));
        int days = Integer.parseInt(q.getOrDefault("forecast_days", "1"));
        ZoneOffset zone = zoneOf(lon);
        DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
        LocalDate first = LocalDateTime.ofEpochSecond(now, 0, zone).toLocalDate().minusDays(past);
        List<String> time = new ArrayList<>(), pm25 = new ArrayList<>(), pm10 = new ArrayList<>(), co = new ArrayList<>(),
            no2 = new ArrayList<>(), so2 = new ArrayList<>(), o3 = new ArrayList<>();
        for (int i = 0; i < (past + days) * 24; i++) {
            LocalDateTime at = first.atStartOfDay().plusHours(i);
            double p = pm25(lat, lon, at.toEpochSecond(zone));
            time.add("\"" + at.format(iso) + "\"");
            pm25.add(String.valueOf(p));
            pm10.add(String.valueOf(round1(p * 1.6)));
            co.add(String.valueOf(round1(300 + p * 6)));
            no2.add(String.valueOf(round1(10 + p / 3)));
            so2.add(String.valueOf(round1(3 + p / 20)));
            o3.add(String.valueOf(round1(90 - p / 3)));
        }
        double p = pm25(lat, lon, now);
        // us_aqi here is PM2.5 times 1.3, rounded. Open-Meteo derives it from the US EPA
        // breakpoints over several pollutants.
        return "{\"latitude\":" + lat + ",\"longitude\":" + lon
            + ",\"current\":{\"time\":\"" + LocalDateTime.ofEpochSecond(now / 3600 * 3600, 0, zone).format(iso) + "\",\"pm10\":" + round1(p * 1.6)
            + ",\"pm2_5\":" + p + ",\"carbon_monoxide\":" + round1(300 + p * 6) + ",\"nitrogen_dioxide\":" + round1(10 + p / 3)
            + ",\"sulphur_dioxide\":" + round1(3 + p / 20) + ",\"ozone\":" + round1(90 - p / 3) + ",\"us_aqi\":" + Math.round(p * 1.3) + "},"
            + "\"hourly\":{\"time\":" + time + ",\"pm10\":" + pm10 + ",\"pm2_5\":" + pm25 + ",\"carbon_monoxide\":" + co
            + ",\"nitrogen_dioxide\":" + no2 + ",\"sulphur_dioxide\":" + so2 + ",\"ozone\":" + o3 + "}}";
    }

    static String search(Map<String, String> q) {
        String name = q.getOrDefault("name", "").trim().toLowerCase(Locale.ROOT);
        int count = Integer.parseInt(q.getOrDefault("count", "10"));
        StringBuilder out = new StringBuilder();
        int found = 0;
        for (int i = 0; i < PLACES.length && found < count; i++) {
            String[] p = PLACES[i];
            if (name.isEmpty() || !p[0].toLowerCase(Locale.ROOT).contains(name)) continue;
            if (found++ > 0) out.append(',');
            out.append("{\"id\":").append(1000 + i).append(",\"name\":").append(str(p[0])).append(",\"admin1\":").append(str(p[1]))
                .append(",\"country\":").append(str(p[2])).append(",\"latitude\":").append(p[3])
                .append(",\"longitude\":").append(p[4]).append(",\"timezone\":").append(str(p[5])).append('}');
        }
        return found == 0 ? "{\"generationtime_ms\":0.1}" : "{\"results\":[" + out + "],\"generationtime_ms\":0.1}";
    }

    // ---- weather.com.cn trend pages ----

    /** A month of day-by-day values as the page's script array, for /calendar_new/{YYYY}/{code}_{YYYYMM}.html. */
    static String trendPage(String path) {
        String file = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
        String[] parts = file.split("_");
        if (parts.length != 2 || parts[1].length() != 6) throw new IllegalArgumentException("bad page " + path);
        String code = parts[0];
        int year = Integer.parseInt(parts[1].substring(0, 4)), month = Integer.parseInt(parts[1].substring(4));
        // Latitude stands in from the code: codes of the 1010 (Beijing) region sit at 40°, others between 20° and 45°.
        double lat = code.startsWith("1010") ? 40 : 20 + Math.floorMod(code.hashCode(), 25);
        LocalDate day = LocalDate.of(year, month, 1);
        StringBuilder out = new StringBuilder("var fc40 = [");
        for (int i = 0; i < day.lengthOfMonth(); i++) {
            LocalDate d = day.plusDays(i);
            long noon = d.atTime(14, 0).toEpochSecond(CHINA);
            double max = temperature(lat, 116, noon) + 2, min = temperature(lat, 116, noon + 14 * 3600) - 2;
            double climate = 27 - 0.45 * lat - Math.cos(2 * Math.PI * (d.getDayOfYear() - 15) / 365.25) * 0.35 * lat;
            if (i > 0) out.append(',');
            out.append("{\"date\":\"").append(d.toString().replace("-", "")).append("\",\"max\":\"").append(Math.round(max))
                .append("\",\"min\":\"").append(Math.round(min)).append("\",\"hmax\":\"").append(Math.round(climate + 4))
                .append("\",\"hmin\":\"").append(Math.round(climate - 4)).append("\",\"hgl\":\"")
                .append(10 + Math.floorMod(code.hashCode() + i * 37, 60)).append("%\"}");
        }
        return out.append("];").toString();
    }
}
