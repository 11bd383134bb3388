/*
 * Four public static string fields supply fixed order data and expected receipt markup; there are
 * no methods, so the class only holds values that other code reads. Three fields are JSON order
 * documents of rising detail: a compact pickup order, a delivery order with awkward characters,
 * and an order carrying currency, tax breakdown and reward data. The fourth is receipt markup
 * whose order number, items and total match the first order. The fields are not final, so every
 * reader in the process shares one value per field and any code can reassign it.
 */
package com.solretia.mobi2goprinter.util.recieptformatting;

// Sample orders and receipt markup used for printer tests.
public class ReceiptFormatterConstants {

    /**
     * Compact pickup order with no whitespace between tokens, built by plain concatenation. Its
     * amounts agree with each other: the line totals 1.29 + 7.99 + 8.99 give the order total of
     * 18.27, the pre-tax values 1.12 + 6.95 + 7.82 give 15.89, and the taxes 0.17 + 1.04 + 1.17
     * give 2.38, which also equals 18.27 minus 15.89. Payment is marked unpaid, the first product
     * has no for_name while the other two do, and every modifiers array is empty.
     */
    public static String testOrderOnVerra  =  "{"+
            "\"total\":18.27,"+
            "\"platform\":\"web\","+
            "\"payment\":{"+
            "\"is_paid\":false"+
            "},"+
            "\"location\":{"+
            "\"id\":\"4064\","+
            "\"name\":\"Android Printer Test Store\""+
            "},"+
            "\"surcharge\":0,"+
            "\"customer\":{"+
            "\"last_name\":\"\","+
            "\"id\":\"1106447\","+
            "\"first_name\":\"Alex\","+
            "\"phone_number\":\"02100000000\","+
            "\"promotions_subscribed\":false,"+
            "\"email\":\"alex@shop.example\""+
            "},"+
            "\"tip\":0,"+
            "\"discount_total\":0,"+
            "\"confirmed_at\":\"2016-09-02T15:23:02+1200\","+
            "\"id\":\"10725877\","+
            "\"total_without_tax\":15.89,"+
            "\"expected_at\":\"2016-09-02T15:45:00+1200\","+
            "\"method\":\"pickup\","+
            "\"total_tax\":2.38,"+
            "\"comment\":\"Pay By Cash\","+

          "\"products\":["+
            "{"+
            "\"total\":1.29,"+
            "\"total_without_tax\":1.12,"+
            "\"name\":\"Banana\","+
            "\"quantity\":1,"+
            "\"total_tax\":0.17,"+
            "\"modifiers\":[],"+
            "\"comment\":\"\","+
            "\"plu\":\"692\""+
            "},"+
            "{"+
            "\"total\":7.99,"+
            "\"total_without_tax\":6.95,"+
            "\"name\":\"Breakfast Lasagna\","+
            "\"quantity\":1,"+
            "\"total_tax\":1.04,"+
            "\"modifiers\":[],"+
            "\"comment\":\"\","+
            "\"for_name\":\"Customer 1\","+
            "\"plu\":\"701\""+
            "},"+
            "{"+
            "\"total\":8.99,"+
            "\"total_without_tax\":7.82,"+
            "\"name\":\"Mystery Omelet\","+
            "\"quantity\":1,"+
            "\"total_tax\":1.17,"+
            "\"modifiers\":[],"+
            "\"comment\":\"\","+
            "\"for_name\":\"Sam\","+
            "\"plu\":\"700\""+
            "}"+
            "]"+
            "}";

    /**
     * Delivery order whose JSON text holds real newline and tab characters, produced by the \n and
     * \t escapes in each literal; both are legal JSON whitespace between tokens. Item and modifier
     * names carry characters that are significant in the tag markup used by the receipt field: an
     * ampersand, a greater-than sign, a single quote, a less-than sign, and a JSON-escaped double
     * quote, which comes from the Java escape \\\" becoming \" in the text. One modifier name ends
     * in a space. The customer has a nested address with a free-text comment and coordinates. The
     * line totals 45 + 9 + 7 add up to the order total of 61, which also equals 53.04 plus 7.96.
     */
    public static String testOrderOnVerraSpecialChars =  "{" +
            "\n\t\"id\": \"11023589\"," +
            "\n\t\"customer\": {" +
            "\n\t\t\"id\": \"1239536\"," +
            "\n\t\t\"email\": \"jo@mail.example\"," +
            "\n\t\t\"first_name\": \"Jo\"," +
            "\n\t\t\"last_name\": \"SAMPLE\"," +
            "\n\t\t\"phone_number\": \"0270000000\"," +
            "\n\t\t\"promotions_subscribed\": false," +
            "\n\t\t\"address\": {" +
            "\n\t\t\t\"id\": \"1081951\"," +
            "\n\t\t\t\"specific_number\": \"\"," +
            "\n\t\t\t\"street_number\": \"1\"," +
            "\n\t\t\t\"street_name\": \"Example Road\"," +
            "\n\t\t\t\"post_code\": \"9371\"," +
            "\n\t\t\t\"suburb\": \"Frankton\"," +
            "\n\t\t\t\"city\": \"Lake Hayes\"," +
            "\n\t\t\t\"region\": \"Otago\"," +
            "\n\t\t\t\"country\": \"New Zealand\"," +
            "\n\t\t\t\"string\": \"Example Road, Frankton 9371\"," +
            "\n\t\t\t\"comment\": \"Drive down the dirt road and on the first left is a bridge and yo will see a caravan and that is it\"," +
            "\n\t\t\t\"latitude\": -44.9900000," +
            "\n\t\t\t\"longitude\": 168.7900000" +
            "\n\t\t}" +
            "\n\t}," +
            "\n\t\"method\": \"delivery\"," +
            "\n\t\"location\": {" +
            "\n\t\t\"id\": \"4189\"," +
            "\n\t\t\"name\": \"Frankton\"" +
            "\n\t}," +
            "\n\t\"products\": [" +
            "{" +
            "\n\t\t\"plu\": \"OR\"," +
            "\n\t\t\"name\": \"Couple Combo Set\"," +
            "\n\t\t\"quantity\": 1," +
            "\n\t\t\"total\": 45," +
            "\n\t\t\"total_without_tax\": 39.13," +
            "\n\t\t\"total_tax\": 5.87," +
            "\n\t\t\"comment\": \"\"," +
            "\n\t\t\"modifiers\": [{" +
            "\n\t\t\t\"plu\": \"\"," +
            "\n\t\t\t\"name\": \"F.9 Pork Ribs & Garlic Sauce\"," +
            "\n\t\t\t\"quantity\": 1," +
            "\n\t\t\t\"selection_state\": \"selected\"" +
            "\n\t\t}, {" +
            "\n\t\t\t\"plu\": \"\"," +
            "\n\t\t\t\"name\": \"Pork\"," +
            "\n\t\t\t\"quantity\": 1," +
            "\n\t\t\t\"selection_state\": \"selected\"" +
            "\n\t\t}, {" +
            "\n\t\t\t\"plu\": \"\"," +
            "\n\t\t\t\"name\": \"N.2 Bangkok > \' Street Noodle (2nd Dish)\"," +
            "\n\t\t\t\"quantity\": 1," +
            "\n\t\t\t\"selection_state\": \"selected\"" +
            "\n\t\t}, {" +
            "\n\t\t\t\"plu\": \"\"," +
            "\n\t\t\t\"name\": \"Chicken \"," +
            "\n\t\t\t\"quantity\": 1," +
            "\n\t\t\t\"selection_state\": \"selected\"" +
            "\n\t\t}]" +
            "\n\t}, {" +
            "\n\t\t\"plu\": \"\"," +
            "\n\t\t\"name\": \"E8. Thai < \\\" Chicken Wings (4)\"," +
            "\n\t\t\"quantity\": 1," +
            "\n\t\t\"total\": 9," +
            "\n\t\t\"total_without_tax\": 7.83," +
            "\n\t\t\"total_tax\": 1.17," +
            "\n\t\t\"comment\": \"\"," +
            "\n\t\t\"modifiers\": []" +
            "\n\t}, {" +
            "\n\t\t\"plu\": \"\"," +
            "\n\t\t\"name\": \"E2. Golden Rolls (6)\"," +
            "\n\t\t\"quantity\": 1," +
            "\n\t\t\"total\": 7," +
            "\n\t\t\"total_without_tax\": 6.09," +
            "\n\t\t\"total_tax\": 0.91," +
            "\n\t\t\"comment\": \"\"," +
            "\n\t\t\"modifiers\": []" +
            "\n\t}]," +
            "\n\t\"confirmed_at\": \"2016-10-06T18:17:14+1300\"," +
            "\n\t\"expected_at\": \"2016-10-06T18:55:00+1300\"," +
            "\n\t\"delivery_fee\": 0," +
            "\n\t\"discount_total\": 0," +
            "\n\t\"surcharge\": 0," +
            "\n\t\"tip\": 0," +
            "\n\t\"total\": 61," +
            "\n\t\"total_without_tax\": 53.04," +
            "\n\t\"total_tax\": 7.96," +
            "\n\t\"comment\": \"\"," +
            "\n\t\"payment\": {" +
            "\n\t\t\"is_paid\": true" +
            "\n\t}," +
            "\n\t\"platform\": \"mobile\"" +
            "\n}";


    /**
     * Expected receipt markup with the same order number, products and total as the compact order
     * above. Each product name appears upper-cased inside <left>, a "For:" block appears only for
     * the two products that have for_name, and each amount is written as two dollar signs followed
     * by the value, such as $$7.99 and the closing $$18.27. The unpaid flag shows as a PAYMENT
     * REQUIRED heading, and the order comment is echoed in its own block. A <ul> holding only
     * spaces appears three times: after the comment, after the items and before the closing line.
     * Because the field is one literal, that whitespace and every newline are part of its value.
     */
    public static String testReceiptString = ""+
            "<center>\n\n\n"+
            "\n<h2>"+
            "<b></b>\n" +
            "<b><ul>PICKUP ORDER </ul></b>" +
            "</h2>"+
            "\n10725877<p>\n" +
            "\n" +
            "Expected time"+
            "</p>\n" +
            "<h3>3:45pm Fri 2 Sep</h3>\n" +
            "\n" +
            "<h3><b> **<ul>PAYMENT REQUIRED</ul>** </b></h3>\n" +
            "\n" +
            "<p>Alex \n"+
            "alex@shop.example\n"+
            "02100000000</p>"+
            "\n\n" +
            "</center>\n"+
            "<left><b>Order Comment:</b>"+
            "<p>\n" +
            "Pay By Cash"+
            "\n" +
            "\n" +
            "</p></left>"+
            "<ul>                                             </ul>"+
            "\n<p>\n</p>\n" +
            "<h3>\n" +
            "<left>BANANA</left>\n" +
            "</h3>"+
            "\n" +
            "<right><h3>$$1.29</h3>  "+
            "\n" +
            "</right>\n\n<h3>\n" +
            "<left>BREAKFAST LASAGNA</left>\n" +
            "</h3>"+
            "\n" +
            "<left><b>For: </b><p> Customer 1"+
            "\n" +
            "</p></left>"+
            "\n" +
            "<right><h3>$$7.99</h3>  "+
            "\n" +
            "</right>\n\n" +
            "<h3>"+
            "\n" +
            "<left>MYSTERY OMELET</left>"+
            "\n" +
            "</h3>\n"+
            "<left><b>For: </b><p> Sam"+
            "\n" +
            "</p></left>"+
            "\n" +
            "<right><h3>$$8.99</h3>  "+
            "\n" +
            "</right>\n" +
            "\n" +
            "<ul>                                             </ul>\n" +
            "\n" +
            "\n" +
            "<h3>"+
            "\n" +
            "\n" +
            "<b><center>Total: $$18.27</center></b>\n" +
            "</h3>"+
            "\n" +
            "\n" +
            "<p></p>" +
            "<left><ul>                                             </ul></left> \n" +
            "<b><center>\n" +
            "Powered by ordering.example</center></b>\n";

    public static String fullTestOrder = "{" +
            "    \"id\": \"27094766\"," +
            "    \"customer\": {" +
            "        \"id\": \"1117803\"," +
            "        \"email\": \"support@shop.example\"," +
            "        \"first_name\": \"Support\"," +
            "        \"last_name\": \"Team\"," +
            "        \"phone_number\": \"0211111111\"," +
            "        \"promotions_subscribed\": false" +
            "    }," +
            "    \"method\": \"pickup\"," +
            "    \"location\": {" +
            "        \"id\": \"1728\"," +
            "        \"name\": \"Demo Pizza\"," +
            "        \"currency\": {" +
            "            \"name\": \"New Zealand Dollar (NZD)\"," +
            "            \"symbol\": \"$\"," +
            "            \"abrv\": \"NZD\"" +
            "        }" +
            "    }," +
            "    \"products\": [" +
            "        {" +
            "            \"plu\": \"\"," +
            "            \"name\": \"Bread\"," +
            "            \"quantity\": 1," +
            "            \"total\": 11.5," +
            "            \"total_without_tax\": 10.454545454545455," +
            "            \"total_tax\": 1.0454545454545454," +
            "            \"list_total\": 11.5," +
            "            \"comment\": \"\"," +
            "            \"modifiers\": []" +
            "        }," +
            "        {" +
            "            \"plu\": \"\"," +
            "            \"name\": \"Burger\"," +
            "            \"quantity\": 1," +
            "            \"total\": 10.9," +
            "            \"total_without_tax\": 9.90909090909091," +
            "            \"total_tax\": 0.990909090909091," +
            "            \"list_total\": 10.9," +
            "            \"comment\": \"\"," +
            "            \"modifiers\": [" +
            "                {" +
            "                    \"plu\": \"\"," +
            "                    \"name\": \"No mustard\"," +
            "                    \"quantity\": 1," +
            "                    \"selection_state\": \"selected\"," +
            "                    \"is_overriding_product_plu\": false," +
            "                    \"type\": \"boolean\"," +
            "                    \"price\": 0," +
            "                    \"total\": 0" +
            "                }," +
            "                {" +
            "                    \"plu\": \"\"," +
            "                    \"name\": \"No tomato sauce\"," +
            "                    \"quantity\": 1," +
            "                    \"selection_state\": \"selected\"," +
            "                    \"is_overriding_product_plu\": false," +
            "                    \"type\": \"boolean\"," +
            "                    \"price\": 0," +
            "                    \"total\": 0" +
            "                }," +
            "                {" +
            "                    \"plu\": \"\"," +
            "                    \"name\": \"Add Bacon\"," +
            "                    \"quantity\": 1," +
            "                    \"selection_state\": \"selected\"," +
            "                    \"is_overriding_product_plu\": false," +
            "                    \"type\": \"boolean\"," +
            "                    \"price\": 2," +
            "                    \"total\": 2" +
            "                }," +
            "                {" +
            "                    \"plu\": \"\"," +
            "                    \"name\": \"Add Cheese\"," +
            "                    \"quantity\": 1," +
            "                    \"selection_state\": \"selected\"," +
            "                    \"is_overriding_product_plu\": false," +
            "                    \"type\": \"boolean\"," +
            "                    \"price\": 1," +
            "                    \"total\": 1" +
            "                }" +
            "            ]" +
            "        }," +
            "        {" +
            "            \"plu\": \"\"," +
            "            \"name\": \"Chips\"," +
            "            \"quantity\": 1," +
            "            \"total\": 4.5," +
            "            \"total_without_tax\": 4.090909090909091," +
            "            \"total_tax\": 0.4090909090909091," +
            "            \"list_total\": 4.5," +
            "            \"comment\": \"\"," +
            "            \"modifiers\": [" +
            "                {" +
            "                    \"plu\": \"\"," +
            "                    \"name\": \"Regular\"," +
            "                    \"quantity\": 1," +
            "                    \"selection_state\": \"selected\"," +
            "                    \"is_overriding_product_plu\": false," +
            "                    \"type\": \"size\"," +
            "                    \"price\": 4.5," +
            "                    \"total\": 4.5" +
            "                }," +
            "                {" +
            "                    \"plu\": \"\"," +
            "                    \"name\": \"Salt\"," +
            "                    \"quantity\": 1," +
            "                    \"selection_state\": \"selected\"," +
            "                    \"is_overriding_product_plu\": false," +
            "                    \"type\": \"boolean\"," +
            "                    \"price\": 0," +
            "                    \"total\": 0" +
            "                }" +
            "            ]" +
            "        }," +
            "        {" +
            "            \"plu\": \"\"," +
            "            \"name\": \"Hash Bites\"," +
            "            \"quantity\": 1," +
            "            \"total\": 4.5," +
            "            \"total_without_tax\": 4.090909090909091," +
            "            \"total_tax\": 0.4090909090909091," +
            "            \"list_total\": 4.5," +
            "            \"comment\": \"\"," +
            "            \"modifiers\": [" +
            "                {" +
            "                    \"plu\": \"\"," +
            "                    \"name\": \"Regular\"," +
            "                    \"quantity\": 1," +
            "                    \"selection_state\": \"selected\"," +
            "                    \"is_overriding_product_plu\": false," +
            "                    \"type\": \"size\"," +
            "                    \"price\": 4.5," +
            "                    \"total\": 4.5" +
            "                }," +
            "                {" +
            "                    \"plu\": \"\"," +
            "                    \"name\": \"Dill Salt\"," +
            "                    \"quantity\": 1," +
            "                    \"selection_state\": \"selected\"," +
            "                    \"is_overriding_product_plu\": false," +
            "                    \"type\": \"boolean\"," +
            "                    \"price\": 0," +
            "                    \"total\": 0" +
            "                }" +
            "            ]" +
            "        }" +
            "    ]," +
            "    \"confirmed_at\": \"2018-12-07T11:15:44+11:00\"," +
            "    \"expected_at\": \"2018-12-07T12:15:00+11:00\"," +
            "    \"is_scheduled\": false," +
            "    \"discount_total\": 10," +
            "    \"list_discount_total\": 10," +
            "    \"surcharge\": 0," +
            "    \"list_surcharge\": 0," +
            "    \"tip\": 1," +
            "    \"list_tip\": 1," +
            "    \"total\": 22.4," +
            "    \"total_without_tax\": 20.459999999999997," +
            "    \"total_tax\": 1.94," +
            "    \"tax_totals\": [" +
            "        {" +
            "            \"name\": \"GST\"," +
            "            \"total\": 1.94" +
            "        }" +
            "    ]," +
            "    \"comment\": \"\"," +
            "    \"payment\": {" +
            "        \"is_paid\": true" +
            "    }," +
            "    \"platform\": \"web\"," +
            "    \"reward\": {" +
            "        \"id\": 4214," +
            "        \"reward_applied\": {" +
            "            \"id\": 4214," +
            "            \"title\": \"Get $10 off your first order of $20 or more!\"," +
            "            \"description\": \"When you make your first order of $20 or more, receive $10 off!\"," +
            "            \"discount_rule_set\": {" +
            "                \"id\": 4269," +
            "                \"name\": \"549ad51b\"," +
            "                \"description\": \"\"" +
            "            }," +
            "            \"starts_at\": \"2018-12-07T00:00:00+11:00\"," +
            "            \"ends_at\": \"2018-12-14T00:00:00+11:00\"," +
            "            \"duration_days\": 7," +
            "            \"created_at\": \"2018-12-07T13:01:56+11:00\"," +
            "            \"creation_source\": \"FirstOrderRewards\"," +
            "            \"creation_reference_id\": null," +
            "            \"redeemed_at\": \"2018-12-07T11:15:44+11:00\"," +
            "            \"redemption_source\": \"SolreTia\"," +
            "            \"redemption_reference_id\": \"27094766\"" +
            "        }," +
            "        \"error_message\": \"\"" +
            "    }" +
            "}";

}
