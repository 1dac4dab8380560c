package com.Melrador.newalbum;

/**
 * Parser of a stream server's statistics page.
 */
public class HtmlParser {

	/**
	 * Callbacks for the parse result, or for a failure with its uri and code.
	 */
	public interface Listener {
		void onParsed(ShoutcastStats result);

		void onError(String uri, int code);
	}
}
