package com.evrerel.app;

import org.json.JSONArray;

final class PreviewData {
    static JSONArray courses() { return new JSONArray(); }
    static JSONArray products() { return new JSONArray(); }
    static JSONArray articles() { return new JSONArray(); }
    static JSONArray replays() { return new JSONArray(); }
    static JSONArray livePlans() { return new JSONArray(); }
}
