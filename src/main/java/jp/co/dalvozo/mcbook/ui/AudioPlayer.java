package jp.co.dalvozo.mcbook.ui;

import android.graphics.Rect;
import android.view.View;

/**
 * 音声再生インターフェース.
 * 
 */
public interface AudioPlayer {

    /**
     * 音声リスナー.
     */
    public interface AudioPlayerListener {

        /**
         * 音声再生.
         * 
         * @param player
         *            音声プレイヤーインスタンス
         */
        void onPlay(AudioPlayer player);

        /**
         * 音声停止.
         * 
         * @param player
         *            音声プレイヤーインスタンス
         */
        void onPause(AudioPlayer player);

        /**
         * 音声再生停止.
         * 
         * @param player
         *            音声プレイヤーインスタンス
         */
        void onStop(AudioPlayer player);

        /**
         * 音声シーク.
         * 
         * @param player
         *            音声プレイヤーインスタンス
         */
        void onSeek(AudioPlayer player, int position);

        /**
         * 音声再生終了.
         * 
         * @param player
         *            音声プレイヤーインスタンス
         */
        void onFinish(AudioPlayer player);
    }

    /**
     * 音声の開始を指示.
     */
    public void start();

    /**
     * 音声の一時停止を指示.
     */
    public void pause();

    /**
     * 音声の再生位置取得.
     * 
     * @return 再生位置
     */
    public int getCurrentPosition();

    /**
     * 指定の位置から再生します.
     */
    void seekTo(int msec);

    /**
     * 音声の再生終了を指示.
     */
    public void release();

    /**
     * ファイル読み込み状態をリセットします.
     */
    void reset();

    /**
     * 音声ファイルを読み込みます.
     * 
     * @param path
     *            音声ファイルのパス
     * @param stype
     *            再生種
     * @param loop
     *            ループ再生するかどうか
     * @param txtno
     *            テキスト番号
     */
    void open(String path, int stype, boolean loop, int txtno);

    /**
     * 再生状態を取得します.
     * 
     * @return true: 再生中
     */
    boolean isPlaying();

    /**
     * 準備完了状態取得.
     * 
     * @return trueの場合は準備完了
     */
    boolean isPrepared();

    /**
     * 音声アクセス時の画像表示のView設定.
     * 
     * @param view
     *            表示先のView
     * @param param
     *            表示領域
     */
    void setDisplayArea(View view, Rect param);

    /**
     * 音声データの準備を行います.
     */
    void prepare();

    /**
     * ループ再生時にtrueを返します.
     * 
     * @return trueならループ再生.
     */
    boolean isLooping();

    /**
     * 音声の持続時間を取得します.
     * 
     * @return {int} 音声の持続時間
     */
    int getDuration();

    /**
     * 音声のパスを取得します.
     * 
     * @return {String} 音声のパス
     */
    String getPath();

    /**
     * 初期化後に一度でも再生を行ったかどうかを返す.
     */
    boolean isCompleted();

    /**
     * 音声の現在再生中、または停止中を判定する.
     * 
     * @return true: 停止中
     */
    boolean isStopped();

    /**
     * バッファリング中かどうかを返す.
     * 
     * @return true: バッファリング中
     */
    public boolean isBuffering();

    /**
     * 音声再生の種類を返します.
     * 
     * @return {int} 再生種
     */
    int getType();

    /**
     * 音声テキストのcidを返す.
     */
    int getTextNo();

    /**
     * 再生速度変更.
     * 
     * @param speed
     *            再生速度
     */
    void setPlaybackRate(float speed);

    /**
     * 再生速度取得.
     */
    float getPlaybackRate();

    /**
     * 最大再生速度取得.
     */
    float getMaxPlaybackRate();

    /**
     * 最小再生速度取得.
     */
    float getMinPlaybackRate();
}
