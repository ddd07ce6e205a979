package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folder locations used by downloads and the camera-window hand-off. Every folder path ends with
 * a separator, and the folder is created when asked for.
 */
public class StorageChecker {

	// 一時ダウンロード用フォルダ名
	private static final String CACHE_FOLDER = "download";
	// 印刷データ用フォルダ名
	private static final String PRINT_TEMP_FOLDER = "print";
	// 保存画像用フォルダ名 (Pictures 配下)
	private static final String IMAGE_FOLDER = "OPA";
	// カメラウィンドウ連携フォルダ名 (外部ストレージ直下)
	private static final String CW_FOLDER = "CW";
	// 一時ファイルの拡張子
	private static final String TEMPORARY_SUFFIX = ".tmp";

	/**
	 * 一時ダウンロードファイルが残っているか
	 */
	public static boolean isAnyCacheFile(Context context) {
		File[] files = new File(getCacheFolderPath(context)).listFiles();
		return files != null && files.length > 0;
	}

	/**
	 * 一時ダウンロード用フォルダのパスを取得する
	 * It sits in the same cache root as the print folder, so finished files can be renamed out
	 * of it.
	 */
	public static String getCacheFolderPath(Context context) {
		return makeFolder(new File(getCacheRoot(context), CACHE_FOLDER));
	}

	/**
	 * フォルダ配下を再帰的に削除する。フォルダ自体は残す。
	 */
	public static void clearDirectoryRecursive(Context context, File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				clearDirectoryRecursive(context, file);
			}
			Util.deleteFile(file);
		}
	}

	/**
	 * 保存画像用フォルダ(公開ピクチャフォルダ配下)のパスを取得する
	 */
	public static String getImageFolderPath(Context context) {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return makeFolder(new File(pictures, IMAGE_FOLDER));
	}

	/**
	 * 印刷データ用フォルダのパスを取得する
	 */
	public static String getPrintTempFolderPath(Context context) {
		return makeFolder(new File(getCacheRoot(context), PRINT_TEMP_FOLDER));
	}

	/**
	 * 保存ファイル名を取得する。既に存在する場合は拡張子の前に連番を付ける(name_1.jpg)。
	 * @param fullPath 保存したいファイルのパス
	 * @return 存在しないファイルのパス(同じフォルダ内)
	 */
	public static String getSavingFileName(String fullPath) {
		File file = new File(fullPath);
		if (!file.exists()) {
			return fullPath;
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String ext = (dot > 0) ? name.substring(dot) : "";
		for (int i = 1; ; i++) {
			File candidate = new File(file.getParentFile(), base + "_" + i + ext);
			if (!candidate.exists()) {
				return candidate.getPath();
			}
		}
	}

	/**
	 * 一時ファイル名を取得する(パスではなくファイル名)
	 */
	public static String getCacheTemporaryFileName(String fileName) {
		return fileName + TEMPORARY_SUFFIX;
	}

	/**
	 * カメラウィンドウ連携フォルダのパスを取得する。
	 * The caller app saves the images it hands over directly in this folder, so it is their
	 * parent folder.
	 */
	public static String getCWFolderPath(Context context) {
		return makeFolder(new File(Environment.getExternalStorageDirectory(), CW_FOLDER));
	}

	/**
	 * External cache when mounted, else internal cache.
	 */
	private static File getCacheRoot(Context context) {
		File root = context.getExternalCacheDir();
		if (root == null) {
			root = context.getCacheDir();
		}
		return root;
	}

	private static String makeFolder(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + File.separator;
	}
}
