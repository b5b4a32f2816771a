/*
 * Downloads the files for a list of brand assets on up to ten worker threads and reports progress
 * and the outcome through DownloadListener. The callbacks run on the Looper thread where the
 * downloader was constructed. execute starts a coordinator thread that sizes a CountDownLatch to
 * the worker count. Each worker polls DownloadJobs from a shared queue, runs process and posts a
 * progress message for each success. The volatile result starts at 10, and setResult keeps only
 * the first change to 20 or 30, which ends every worker loop. After the latch opens, the
 * coordinator drops leftover jobs and posts one result message that selects onSuccess, onFailure
 * or onCancel.
 */
package jp.co.solnevan.mtl.camerancollage.async;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.solnevan.mtl.camerancollage.storage.BrandAssetDao;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.network.Downloader;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;
import jp.co.solnevan.mtl.camerancollage.app.Logger;

/**
 * ブランドアセットダウンロードタスク
 */
public class BrandAssetDownloader {

    private static final String TAG = BrandAssetDownloader.class.getSimpleName();

    /**
     * 結果コード（10: 成功, 20: 失敗, 30: キャンセル）
     */
    private volatile int result;
    /**
     * ステートコード（実行済みチェック）
     */
    private boolean executed;
    /**
     * イベントリスナー
     */
    private DownloadListener listener;
    /**
     * トータルアセット数
     */
    private int totalCount;
    /**
     * 処理済みアセット数
     */
    private int completedCount;
    /**
     * チャック用カウントダウンラッチ
     */
    private CountDownLatch latch;
    /**
     * 処理待ちキュー
     */
    private BlockingQueue<DownloadJob> entityQueue;
    /**
     * メインスレッドハンドラー
     */
    private DownloadHandler handler;
    private BrandAssetDao progressTracker;
    private BrandAssetPaths paths;

    /**
     * コンストラクター
     * @param paths ブランド資材情報
     * @param entities ブランドアセット情報リスト
     */
    public BrandAssetDownloader(Context context, BrandAssetPaths paths,
                                List<BrandAsset> entities,
                                DownloadListener listener) {

        this.listener = listener;
        // Fixed at construction and used as the onProgress denominator. An empty list gives 0, in
        // which case no workers run and no progress message is ever sent.
        this.totalCount = entities.size();
        this.completedCount = 0;
        this.paths = paths;
        // A new BrandAssetDao per downloader, used only from handleMessage to persist each
        // successfully processed asset.
        progressTracker = new BrandAssetDao();

        // エンティティキューを生成
        entityQueue = new LinkedBlockingQueue<>();
        // Every entity becomes one job before anything runs, so the queue only drains afterwards.
        // All jobs share the same paths object.
        for (int i = 0; i < totalCount; i++) {
            entityQueue.add(new DownloadJob(this.paths, entities.get(i)));
        }

        // Starts in the success state; setResult can move it away from 10 only once.
        result = 10;
        executed = false;
        // Handler's no-argument constructor binds to the Looper of the constructing thread. The
        // downloader must therefore be built on a thread that has one, and every listener callback
        // runs there.
        handler = new DownloadHandler(this);

        Logger.logDebug(TAG, "BrandAssetDownloadTask() mTotalCount:"
                + totalCount);
    }

    /**
     * Synchronized check-then-set: only a transition away from 10 is kept. If a failure (20) is
     * followed by cancel (30), the outcome stays 20, so the first reason recorded is the one
     * reported.
     */
    private synchronized void setResult(int result) {
        if (this.result == 10) {
            this.result = result;
        }
    }

    /**
     * The handler reads this field each time it handles a message, so replacing or clearing the
     * listener mid-run affects only messages handled afterwards.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * 実行
     */
    public boolean execute() {

        boolean ret;

        Logger.logDebug(TAG, "excute() In mExecuted:" + executed);
        // A second call returns false and starts nothing, so each downloader runs at most once.
        if (executed) {
            Logger.logDebug(TAG, "excute() Out false");
            ret = false;
        } else {
            executed = true;
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // スレッド数 (MAX10) を決定
                    int threadCount = Math.min(10, entityQueue.size());
                    // threadCount is min(10, queued jobs): 25 entities give 10 workers and 3 give
                    // 3. With no jobs the latch is created with 0, await returns at once, and the
                    // result 10 leads to onSuccess.
                    Logger.logDebug(TAG, "BrandAssetDownloadTask.Thread()"
                            + " In threadCount:" + threadCount);

                    // スレッド数でカウントダウンラッチの値を初期化
                    latch = new CountDownLatch(threadCount);
                    // スレッドを生成
                    for (int i = 0; i < threadCount; i++) {
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean doBreak;
                                Logger.logDebug(TAG,
                                        "EntityDownloadTask.Thread() In");
                                // Each worker takes jobs until the queue stays empty for 10 ms or
                                // result leaves 10. A failure or cancel therefore stops all
                                // workers after their current job, without interrupting a download
                                // already in progress.
                                do {
                                    // キューから 10ms 待ってアセット情報を
                                    // 取得する
                                    try {
                                        // poll returns null when nothing arrives within 10 ms.
                                        // Calling process on null throws the NullPointerException
                                        // below, which ends this worker as done.
                                        DownloadJob task = entityQueue.poll(
                                                10, TimeUnit.MILLISECONDS);
                                        // A false return records failure through setResult. An
                                        // exception thrown from inside process reaches the generic
                                        // catch below and is recorded the same way.
                                        boolean taskSuccess = task.process();
                                        if (taskSuccess) {
                                            // A success that finishes after a failure or cancel
                                            // posts nothing, so no progress is reported past that
                                            // point.
                                            if (result == 10) {
                                                // 読み込み成功メッセージを送信
                                                Message message = handler
                                                        .obtainMessage(
                                                                DownloadHandler.MESSAGE_TYPE_PROGRESS_UPDATE);
                                                // The message carries the same BrandAsset instance
                                                // that process marked as downloaded; the handler
                                                // then saves it.
                                                message.obj = task.getBrand();
                                                // Progress messages are posted as each job finishes,
                                                // so their order follows completion order across
                                                // workers, not list order.
                                                handler.sendMessage(message);
                                            }
                                        } else {
                                            setResult(20);
                                        }
                                        // Clearing doBreak keeps the loop polling. Only the
                                        // null-poll path sets it to true; the other exits rely on
                                        // result leaving 10.
                                        doBreak = false;
                                    } catch (NullPointerException e) {
                                        Logger.logDebug(TAG,
                                                "EntityDownloadTask.Thread() NullPointerException(done)");
                                        doBreak = true;
                                    } catch (InterruptedException e) {
                                        // キャンセル時はブレイク
                                        Logger.logDebug(TAG,
                                                "EntityDownloadTask.Thread() InterruptedException(cancel)");
                                        // An interrupted poll is recorded as cancel, and the loop
                                        // then ends because result is no longer 10.
                                        setResult(30);
                                        doBreak = false;
                                    } catch (Exception e) {
                                        Logger.logDebug(TAG,
                                                "EntityDownloadTask.Thread() error:"
                                                        + e);
                                        // Any other exception counts as failure and ends every
                                        // worker's loop through the shared result check.
                                        setResult(20);
                                        doBreak = false;
                                    }
                                } while (!doBreak
                                        && (result == 10));
                                Logger.logDebug(TAG,
                                        "EntityDownloadTask.Thread() break done:"
                                                + doBreak
                                                + " mResult:"
                                                + result);
                                // Each worker posts its progress messages before counting down.
                                // Those messages are therefore queued ahead of the result message
                                // the coordinator sends after await.
                                latch.countDown();
                                Logger.logDebug(TAG,
                                        "EntityDownloadTask.Thread() out count:"
                                                + latch.getCount());
                            }
                        })).start();
                    }

                    // カウントダウンを待つ
                    try {
                        Logger.logDebug(TAG,
                                "BrandAssetDownloadTask.Thread()"
                                        + " mCountDownLatch.await start");
                        // Blocks the coordinator thread, not the caller of execute, until every
                        // started worker has counted down.
                        latch.await();
                        Logger.logDebug(TAG,
                                "BrandAssetDownloadTask.Thread()"
                                        + " mCountDownLatch.await end");
                    } catch (InterruptedException ignore) {
                        // 待ちの割り込みはエラー扱いにしない
                    }

                    // キューは空にする
                    if (entityQueue.size() > 0) {
                        Logger.logDebug(TAG,
                                "BrandAssetDownloadTask.Thread()"
                                        + " mThreadQueue clear:"
                                        + entityQueue.size());
                        // Jobs left after an early stop are dropped here, so their BrandAssets are
                        // neither processed nor saved.
                        entityQueue.clear();
                    }

                    // 結果を送信
                    Message message = handler
                            .obtainMessage(DownloadHandler.MESSAGE_TYPE_RESULT);
                    // Read after all workers have stopped, so it is 10 only if no failure and no
                    // cancel was recorded up to this point.
                    message.arg1 = result;
                    // sendMessage queues onto the handler's Looper, so the matching listener
                    // callback runs on that thread, not on this one.
                    handler.sendMessage(message);

                    Logger.logDebug(TAG,
                            "BrandAssetDownloadTask.Thread() Out mResult:"
                                    + result);
                }
            })).start();
            // Returns as soon as the coordinator thread is started; outcomes arrive later through
            // the listener.
            Logger.logDebug(TAG, "excute() Out true");
            ret = true;
        }
        return ret;
    }

    /**
     * Records 30 only if nothing else was recorded first. It does not interrupt any thread:
     * workers stop at their next loop check, and onCancel follows when the result message is
     * handled.
     */
    public void cancel() {
        Logger.logDebug(TAG, "cancel()");
        // 結果にキャンセルをセット
        setResult(30);
    }

    /**
     * ブランドアセット情報
     */
    public static class DownloadJob {
        /**
         * One entity's downloads. process runs on a worker thread and marks the BrandAsset it was
         * given as downloaded.
         */
        private BrandAsset brand;
        private BrandAssetPaths paths;

        /**
         * コンストラクター
         */
        public DownloadJob(BrandAssetPaths paths, BrandAsset entity) {
            this.paths = paths;
            this.brand = entity;
        }

        public BrandAsset getBrand() {
            return brand;
        }

        /**
         * 処理
         */
        public boolean process() {
            // Built-in brands (location 1) succeed without any network access. Otherwise the brand
            // name must parse as an integer, which becomes the id in every URL, and the brand's
            // type selects a fixed chain of files to download.
            Logger.logDebug(TAG, "process() In:" + brand.getName());

            boolean ret;
            // ビルトインブランドでダウンロードブランド情報に組み込まれている
            // ものは処理を行わない
            if (brand.getLocation() == 1) {
                // Built-in brands are only flagged. Nothing is fetched, yet they still count as
                // progress and are saved like downloaded ones.
                brand.setDownloaded(true);
                ret = true;
                Logger.logDebug(TAG, "process() Out:" + brand.getName()
                        + " is Bundle!!");
            } else {
                // アセットIDを整数化
                int assetId;
                try {
                    // Integer.valueOf parses base 10, so a name of 007 gives id 7 and URLs such as
                    // large/7.png. A name outside int range also throws NumberFormatException.
                    assetId = Integer.valueOf(brand.getName());
                } catch (NumberFormatException ignore) {
                    // Returning early skips the exit logging below; the worker treats this false
                    // like any failed download.
                    return false;
                }

                // ブランドの種類に合わせて URL を組み立てダウンロードを
                // 行う
                boolean result;
                // Per the log labels, type 1 is stamp, 2 frame, 3 background, 4 label, 5 template,
                // 6 templateV2 and 7 templateV3.
                switch (brand.getType()) {
                    case 1:
                        Logger.logDebug(TAG,
                                "process() stamp:" + assetId);
                        // Locale.US keeps %d in ASCII digits whatever the device locale, so the
                        // URL does not vary. The large image is saved at the brand's default path
                        // under storageDir.
                        result = Downloader.downloadFile(
                                paths.stampUrl
                                        + String.format(
                                        Locale.US, "large/%d.png",
                                        assetId
                                ),
                                new File(
                                        paths.storageDir,
                                        brand.getDefaultPath()
                                )
                        );
                        // Each later download runs only while result is still true, so the first
                        // failure skips the rest of that type's chain.
                        if (result) {
                            // Stamps take their small image from smallA/ and save it at the path
                            // buildDefaultPath returns for the min_ prefix.
                            result = Downloader.downloadFile(
                                    paths.stampUrl
                                            + String.format(
                                            Locale.US,
                                            "smallA/%d.png",
                                            assetId
                                    ),
                                    new File(
                                            paths.storageDir,
                                            brand.buildDefaultPath(
                                                    "min_"
                                            )
                                    )
                            );
                        }
                        break;

                    case 2:
                        Logger.logDebug(TAG,
                                "process() frame:" + assetId);
                        // Frames need four files: the default large image, the 1136_ and 960_
                        // variants, and the small min_ image. For example, id 42 fetches
                        // large/42.png, large/1136_42.png, large/960_42.png and small/42.png, in
                        // that order.
                        result = Downloader.downloadFile(
                                paths.frameUrl
                                        + String.format(
                                        Locale.US, "large/%d.png",
                                        assetId
                                ),
                                new File(
                                        paths.storageDir,
                                        brand.getDefaultPath()
                                )
                        );
                        if (result) {
                            result = Downloader.downloadFile(
                                    paths.frameUrl
                                            + String.format(
                                            Locale.US,
                                            "large/1136_%d.png",
                                            assetId
                                    ),
                                    new File(
                                            paths.storageDir,
                                            brand.buildDefaultPath(
                                                    "1136_"
                                            )
                                    )
                            );
                            if (result) {
                                result = Downloader.downloadFile(
                                        paths.frameUrl
                                                + String.format(
                                                Locale.US,
                                                "large/960_%d.png",
                                                assetId
                                        ),
                                        new File(
                                                paths.storageDir,
                                                brand.buildDefaultPath(
                                                        "960_"
                                                )
                                        )
                                );
                                if (result) {
                                    result = Downloader.downloadFile(
                                            paths.frameUrl
                                                    + String.format(
                                                    Locale.US,
                                                    "small/%d.png",
                                                    assetId
                                            ),
                                            new File(
                                                    paths.storageDir,
                                                    brand.buildDefaultPath(
                                                            "min_"
                                                    )
                                            )
                                    );
                                }
                            }
                        }
                        break;

                    case 3:
                        Logger.logDebug(TAG,
                                "process() bg:" + assetId);
                        // Backgrounds also need four files: the large and small images, then
                        // square_ and square_min_ variants, each saved under a matching prefix.
                        result = Downloader.downloadFile(
                                paths.backgroundUrl
                                        + String.format(
                                        Locale.US, "large/%d.png",
                                        assetId
                                ),
                                new File(
                                        paths.storageDir,
                                        brand.getDefaultPath()
                                )
                        );
                        if (result) {
                            result = Downloader.downloadFile(
                                    paths.backgroundUrl
                                            + String.format(
                                            Locale.US,
                                            "small/%d.png",
                                            assetId
                                    ),
                                    new File(
                                            paths.storageDir,
                                            brand.buildDefaultPath(
                                                    "min_"
                                            )
                                    )
                            );
                            if (result) {
                                result = Downloader.downloadFile(
                                        paths.backgroundUrl
                                                + String.format(
                                                Locale.US,
                                                "large/square_%d.png",
                                                assetId
                                        ),
                                        new File(
                                                paths.storageDir,
                                                brand.buildDefaultPath(
                                                        "square_"
                                                )
                                        )
                                );
                                // square_min_ is fetched last, from small/square_%d.png, and only
                                // after the three previous files succeeded.
                                if (result) {
                                    result = Downloader.downloadFile(
                                            paths.backgroundUrl
                                                    + String.format(
                                                    Locale.US,
                                                    "small/square_%d.png",
                                                    assetId
                                            ),
                                            new File(
                                                    paths.storageDir,
                                                    brand.buildDefaultPath(
                                                            "square_min_"
                                                    )
                                            )
                                    );
                                }
                            }
                        }
                        break;

                    case 4:
                        Logger.logDebug(TAG,
                                "process() label:" + assetId);
                        // Labels follow the two-file stamp pattern, but take the small image from
                        // small/ rather than smallA/.
                        result = Downloader.downloadFile(
                                paths.labelUrl
                                        + String.format(
                                        Locale.US, "large/%d.png",
                                        assetId
                                ),
                                new File(
                                        paths.storageDir,
                                        brand.getDefaultPath()
                                )
                        );
                        if (result) {
                            result = Downloader.downloadFile(
                                    paths.labelUrl
                                            + String.format(
                                            Locale.US,
                                            "small/%d.png",
                                            assetId
                                    ),
                                    new File(
                                            paths.storageDir,
                                            brand.buildDefaultPath(
                                                    "min_"
                                            )
                                    )
                            );
                        }
                        break;

                    case 5:
                        Logger.logDebug(TAG,
                                "process() template:" + assetId);
                        // Templates fetch a large and a small image, the same as labels.
                        result = Downloader.downloadFile(
                                paths.templateUrl
                                        + String.format(
                                        Locale.US,
                                        "large/%d.png",
                                        assetId
                                ),
                                new File(
                                        paths.storageDir,
                                        brand.getDefaultPath()
                                )
                        );
                        if (result) {
                            result = Downloader.downloadFile(
                                    paths.templateUrl
                                            + String.format(
                                            Locale.US,
                                            "small/%d.png",
                                            assetId
                                    ),
                                    new File(
                                            paths.storageDir,
                                            brand.buildDefaultPath(
                                                    "min_"
                                            )
                                    )
                            );
                        }
                        break;

                    case 6:
                        Logger.logDebug(TAG,
                                "process() templateV2:" + assetId);
                        // JSON
                        result = Downloader.downloadFile(
                                paths.templateV2Url
                                        + String.format(
                                        Locale.US,
                                        "%d.json",
                                        assetId
                                ),
                                new File(
                                        paths.storageDir,
                                        brand.buildPath("", "json")
                                )
                        );

                        // templateV2 entries are a JSON definition plus one PNG. Both are saved
                        // under buildPath with an empty prefix and the matching extension, not the
                        // default path, and the PNG is fetched only after the JSON succeeded.
                        if (result) {
                            // TEMPLATE
                            result = Downloader.downloadFile(
                                    paths.templateV2Url
                                            + String.format(
                                            Locale.US,
                                            "%d.png",
                                            assetId
                                    ),
                                    new File(
                                            paths.storageDir,
                                            brand.buildPath("", "png")
                                    )
                            );
                        }

                        break;

                    case 7:
                        Logger.logDebug(TAG,
                                "process() templateV3:" + assetId);
                        // JSON
                        result = Downloader.downloadFile(
                                paths.templateV3Url
                                        + String.format(
                                        Locale.US,
                                        "%d.json",
                                        assetId
                                ),
                                new File(
                                        paths.storageDir,
                                        brand.buildPath("", "json")
                                )
                        );

                        // templateV3 uses the same JSON-then-PNG sequence against its own base
                        // URL.
                        if (result) {
                            // TEMPLATE
                            result = Downloader.downloadFile(
                                    paths.templateV3Url
                                            + String.format(
                                            Locale.US,
                                            "%d.png",
                                            assetId
                                    ),
                                    new File(
                                            paths.storageDir,
                                            brand.buildPath("", "png")
                                    )
                            );
                        }

                        break;

                    default:
                        // An unknown type fails without any download, which turns the whole run
                        // into a failure.
                        result = false;
                        break;
                }

                // Only a complete chain marks the brand downloaded. A failed job leaves its flag
                // as it was and is never posted for saving.
                if (result) {
                    brand.setDownloaded(true);
                    ret = true;
                    Logger.logDebug(TAG, "process() Out:" + brand.getName()
                            + " true");
                } else {
                    Logger.logDebug(TAG, "process() Out:" + brand.getName()
                            + " false");
                    ret = false;
                }
            }

            return ret;
        }
    }

    /**
     * ブランドの保存および URL パス情報クラス
     */
    public static class BrandAssetPaths {
        /**
         * Every downloaded file is resolved against this directory via new File(storageDir,
         * relativePath).
         */
        public String storageDir;

        // データファイル
        public String rootUrl;
        /**
         * process appends relative paths such as large/42.png directly to these strings, so each
         * must already end with its own separator.
         */
        public String stampUrl;
        public String frameUrl;
        public String backgroundUrl;
        public String labelUrl;
        public String templateUrl;
        public String templateV2Url;
        public String templateV3Url;

        /**
         * storageDir comes from StorageUtils. Each URL field takes one catalog string, which
         * process uses as the prefix for its relative paths.
         */
        public void loadFrom(BrandCatalog brandCatalog) {
            this.storageDir = StorageUtils.getBrandsRootPath();
            this.stampUrl = brandCatalog.getStampIdsText();
            this.frameUrl = brandCatalog.getFrameIdsText();
            this.backgroundUrl = brandCatalog.getBgIdsText();
            this.labelUrl = brandCatalog.getLabelIdsText();
            this.templateUrl = brandCatalog.getTemplateIdsText();
            this.templateV2Url = brandCatalog.getTemplateV2IdsText();
            this.templateV3Url = brandCatalog.getTemplateV3IdsText();
        }
    }

    /**
     *  メインスレッドハンドラー
     */
    private static class DownloadHandler extends Handler {

        /**
         * Used as msg.what: progress messages carry the BrandAsset in obj, and the result message
         * carries the code in arg1.
         */
        public static final int MESSAGE_TYPE_PROGRESS_UPDATE = 0;
        public static final int MESSAGE_TYPE_RESULT = 1;

        /**
         * Held weakly so queued messages do not keep a discarded downloader reachable. Once it has
         * been collected, every message is ignored.
         */
        private WeakReference<BrandAssetDownloader> taskRef;

        private DownloadHandler(BrandAssetDownloader task) {
            super();
            taskRef = new WeakReference<>(task);
        }

        @Override
        public void handleMessage(Message msg) {
            BrandAssetDownloader task = taskRef.get();
            if (task == null) {
                Logger.logDebug(TAG, "handleMessage() task is null!!");
                return;
            }

            switch (msg.what) {
                // Progress messages that arrive after result left 10 are dropped, so neither the
                // count nor the saved state advances after a failure or cancel.
                case MESSAGE_TYPE_PROGRESS_UPDATE:
                    // 読み込み中の結果は処理済みカウントをインクリメント
                    // ステータスが正常の場合のみ処理を行う
                    if (task.result == 10) {
                        // Incremented only here on the handler's thread, the one place
                        // completedCount changes.
                        task.completedCount++;
                        Logger.logDebug(TAG,
                                "handleMessage() MESSAGE_TYPE_PROGRESS_UPDATE("
                                        + task.completedCount + "/"
                                        + task.totalCount + ")");
                        // ブランドアセットの処理完了フラグを保存
                        BrandAsset asset
                                = (BrandAsset) msg.obj;
                        if (asset != null) {
                            task.progressTracker.save(asset);
                        }
                        // コールバックを呼ぶ
                        if (task.listener != null) {
                            // Float division gives the fraction of all jobs done; for example, 3
                            // of 12 reports 0.25. totalCount is positive here because a progress
                            // message needs at least one job.
                            task.listener.onProgress((float) task.completedCount
                                    / (float) task.totalCount);
                        }
                    }
                    break;

                case MESSAGE_TYPE_RESULT:
                    Logger.logDebug(TAG,
                            "handleMessage() MESSAGE_TYPE_RESULT result:"
                                    + msg.arg1);
                    // コールバックを呼び分け
                    if (task.listener != null) {
                        // arg1 holds the code read by the coordinator after every worker finished.
                        // Any value other than 10, 20 or 30 calls no listener method.
                        switch (msg.arg1) {
                            case 10:
                                task.listener.onSuccess();
                                break;
                            case 20:
                                task.listener.onFailure();
                                break;
                            case 30:
                                task.listener.onCancel();
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 画像ダウンロード結果通知インターフェース
     */
    public interface DownloadListener {
        /**
         * 状態更新時イベント
         * @param progress 進捗値
         */
        void onProgress(float progress);

        /**
         * 成功時イベント
         */
        void onSuccess();

        /**
         * 失敗時イベント
         */
        void onFailure();

        /**
         * キャンセル時イベント
         */
        void onCancel();
    }
}
