// Stand-in for Capacitor's host framework (not served on Maven Central): a JSON array handed to the page.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
