// Stand-in for the magazine viewer library, which cannot be had. It behaves as an empty viewer:
// no content, no pages, no hits, no bookmarks; every finish callback is called once.
package jp.co.dalvozo.magazine.data;

import jp.co.dalvozo.common.model.ServerConfig;

/**
 * Address and credentials of the server the viewer reads the content from.
 */
public class MagazineServerConfig extends ServerConfig {
}
