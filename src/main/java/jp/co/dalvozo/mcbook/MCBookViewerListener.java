package jp.co.dalvozo.mcbook;

import android.net.Uri;

// ビューアからのユーザーデータ変更を受け取るリスナー
public interface MCBookViewerListener {
	// ブックマークなどの処理を通知する
	// contentUri コンテンツのURI
	// contentId 書籍IDの値
	// dataAction 処理タイプ
	// userdata ユーザー設定一式
	void onUserDataChanged(Uri contentUri, String contentId, int dataAction, MCBookUserdataContainer userdata);
}
