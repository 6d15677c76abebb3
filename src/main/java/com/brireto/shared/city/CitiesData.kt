/*
 * The offline place list CityCatalog reads: one place per line, fields separated by SEPARATOR:
 * code, name, admin1, country, level (1 province, 2 city, 3 district), lat, lon, then optional
 * pinyin and abbreviation.
 */
package com.brireto.shared.city

object CitiesData {
    const val SEPARATOR = '|'

    val DATA = """
101010100|北京|北京|中国|1|39.9042|116.4074|beijing|bj
101020100|上海|上海|中国|1|31.2304|121.4737|shanghai|sh
101030100|天津|天津|中国|1|39.0842|117.2009|tianjin|tj
101040100|重庆|重庆|中国|1|29.5630|106.5516|chongqing|cq
101280101|广州|广东|中国|2|23.1291|113.2644|guangzhou|gz
101280601|深圳|广东|中国|2|22.5431|114.0579|shenzhen|sz
101210101|杭州|浙江|中国|2|30.2741|120.1551|hangzhou|hz
101190101|南京|江苏|中国|2|32.0603|118.7969|nanjing|nj
101270101|成都|四川|中国|2|30.5728|104.0668|chengdu|cd
101200101|武汉|湖北|中国|2|30.5928|114.3055|wuhan|wh
101110101|西安|陕西|中国|2|34.3416|108.9398|xian|xa
101010300|朝阳|北京|中国|3|39.9215|116.4431|chaoyang|cy
101010200|海淀|北京|中国|3|39.9593|116.2981|haidian|hd
101011000|东城|北京|中国|3|39.9288|116.4160|dongcheng|dc
101020600|浦东新区|上海|中国|3|31.2215|121.5447|pudong|pd
101021300|黄浦|上海|中国|3|31.2317|121.4846|huangpu|hp
101280604|南山|广东|中国|3|22.5333|113.9304|nanshan|ns
101280107|天河|广东|中国|3|23.1247|113.3612|tianhe|th
101210102|西湖|浙江|中国|3|30.2592|120.1300|xihu|xh
101270102|锦江|四川|中国|3|30.6571|104.0837|jinjiang|jj
101071201|东京|东京都|日本|2|35.6895|139.6917|dongjing|tyo
101060101|首尔|首尔|韩国|2|37.5665|126.9780|shouer|sel
"""
}
