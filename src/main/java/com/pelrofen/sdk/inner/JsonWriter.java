/*
 * Builds the whole JSON text in a JSONStringer and sends it to the Writer only on flush or close.
 * Each builder method forwards to the stringer, which throws JSONException when calls come in an
 * order JSON does not allow, such as a value with no name inside an object. The written counter
 * lets repeated flushes send only the text added since the previous one.
 */
package com.pelrofen.sdk.inner;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Writes JSON to a Writer; android.util.JsonWriter has no value(JSONObject).
 */
public class JsonWriter {
	private final Writer out;
	private final JSONStringer stringer = new JSONStringer();
	/**
	 * The number of characters of the stringer's text already sent to out.
	 */
	private int written = 0;

	public JsonWriter(Writer out) {
		this.out = out;
	}

	public JsonWriter beginObject() throws JSONException {
		stringer.object();
		return this;
	}

	public JsonWriter endObject() throws JSONException {
		stringer.endObject();
		return this;
	}

	public JsonWriter beginArray() throws JSONException {
		stringer.array();
		return this;
	}

	public JsonWriter endArray() throws JSONException {
		stringer.endArray();
		return this;
	}

	public JsonWriter name(String name) throws JSONException {
		stringer.key(name);
		return this;
	}

	public JsonWriter value(String value) throws JSONException {
		stringer.value(value);
		return this;
	}

	public JsonWriter value(JSONObject value) throws JSONException {
		stringer.value(value);
		return this;
	}

	/**
	 * Writes what has been built since the last flush.
	 */
	public void flush() throws IOException {
		String text = stringer.toString();
		if (text != null) {
			// Only the tail past written is sent. If toString gives 10 characters and 4 were sent
			// before, the 6 from index 4 go out and written becomes 10. A null result sends
			// nothing but still flushes out.
			out.write(text, written, text.length() - written);
			written = text.length();
		}
		out.flush();
	}

	public void close() throws IOException {
		// Flushing first means unsent text reaches out before it is closed.
		flush();
		out.close();
	}
}
