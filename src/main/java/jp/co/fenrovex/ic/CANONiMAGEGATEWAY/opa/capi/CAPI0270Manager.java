/*
 * Parses the response of communication 0270 into eight capacity figures: disk space, used disk
 * space, contents count and used contents count, each for album and for print. parse first asks
 * the shared CAPIXmlManager singleton for the children of the space_information element. It then
 * runs that same manager over each of the four child fragments in turn and reads two numbers after
 * each run. The getters only return the stored fields, so they report 0 until a parse has reached
 * the matching assignment.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi;

import android.util.Pair;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 通信0270のレスポンスの解析の管理クラス
 *
 */
public class CAPI0270Manager {

	/**
	 * All eight fields start at 0 and are overwritten in the order of the assignments in parse, so
	 * an exception partway through leaves the earlier fields with new values and the later ones
	 * with their old values.
	 */
	private long albumDiskSpace = 0;
	private long albumUsedDiskSpace = 0;
	private long printDiskSpace = 0;
	private long printUsedDiskSpace = 0;
	private long albumContentsCount = 0;
	private long albumUsedContentsCount = 0;
	private long printContentsCount = 0;
	private long printUsedContentsCount = 0;

	/**
	 * XMLを解析する
	 * @param response 通信レスポンス文字列
	 * @throws CAPIXmlParserException 本処理内で発生した例外
	 */
	public void parse(String response) throws CAPIXmlParserException {
		CAPIXmlManager manager = CAPIXmlManager.getInstance();

		List<Pair<String, String>> keys = new LinkedList<Pair<String, String>>();
		keys.add(new Pair<String, String>("http://www.imagegateway.net/opa", "album_disk_space"));
		keys.add(new Pair<String, String>("http://www.imagegateway.net/opa", "album_contents_count"));
		keys.add(new Pair<String, String>("http://www.imagegateway.net/opa", "print_disk_space"));
		keys.add(new Pair<String, String>("http://www.imagegateway.net/opa", "print_contents_count"));

		// The returned map is keyed by namespace and local name; a child that is absent gives null
		// from the get calls below, and that null fragment is then handed to manager.parse.
		Map<Pair<String, String>, String> xmlStrings
			= manager.parseToRetrieveSubTag(response, "http://www.imagegateway.net/opa",
			                                "space_information");
		String albumDiskSpaceXml =
			xmlStrings.get(new Pair<String, String>("http://www.imagegateway.net/opa", "album_disk_space"));
		String albumContentsCountXml =
			xmlStrings.get(new Pair<String, String>("http://www.imagegateway.net/opa", "album_contents_count"));
		String printDiskSpaceXml =
			xmlStrings.get(new Pair<String, String>("http://www.imagegateway.net/opa", "print_disk_space"));
		String printContentsCountXml =
			xmlStrings.get(new Pair<String, String>("http://www.imagegateway.net/opa", "print_contents_count"));

		// Each key list serves two fragments: the disk_space pair is used for both the album and
		// the print disk-space fragments, and the contents_count pair for both count fragments.
		List<Pair<String, String>> diskSpaceKeys = new LinkedList<Pair<String, String>>();
		diskSpaceKeys.add(new Pair<String, String>("http://www.imagegateway.net/cap", "disk_space"));
		diskSpaceKeys.add(new Pair<String, String>("http://www.imagegateway.net/opa", "used_disk_space"));

		List<Pair<String, String>> contentsCountKeys = new LinkedList<Pair<String, String>>();
		contentsCountKeys.add(new Pair<String, String>("http://www.imagegateway.net/opa", "contents_count"));
		contentsCountKeys.add(new Pair<String, String>("http://www.imagegateway.net/opa", "used_contents_count"));

		// Each parse on the shared manager is followed straight away by its two reads, before the
		// next parse, so the values come from the fragment just parsed. Long.valueOf throws
		// NumberFormatException on null or non-numeric text, which escapes as an unchecked
		// exception rather than as CAPIXmlParserException.
		manager.parse(albumDiskSpaceXml, diskSpaceKeys);
		albumDiskSpace = Long.valueOf(manager.getFirstMatchedString(diskSpaceKeys.get(0)));
		albumUsedDiskSpace = Long.valueOf(manager.getFirstMatchedString(diskSpaceKeys.get(1)));

		manager.parse(printDiskSpaceXml, diskSpaceKeys);
		printDiskSpace = Long.valueOf(manager.getFirstMatchedString(diskSpaceKeys.get(0)));
		printUsedDiskSpace = Long.valueOf(manager.getFirstMatchedString(diskSpaceKeys.get(1)));

		manager.parse(albumContentsCountXml, contentsCountKeys);
		albumContentsCount = Long.valueOf(manager.getFirstMatchedString(contentsCountKeys.get(0)));
		albumUsedContentsCount = Long.valueOf(manager.getFirstMatchedString(contentsCountKeys.get(1)));

		manager.parse(printContentsCountXml, contentsCountKeys);
		printContentsCount = Long.valueOf(manager.getFirstMatchedString(contentsCountKeys.get(0)));
		printUsedContentsCount = Long.valueOf(manager.getFirstMatchedString(contentsCountKeys.get(1)));
	}

	/**
	 * アルバム利用容量を取得する
	 * @return アルバム利用容量
	 */
	public long getAlbumDiskSpace() {
		return albumDiskSpace;
	}

	/**
	 * 使用済みアルバム利用容量を取得する
	 * @return 使用済みアルバム利用容量
	 */
	public long getUsedAlbumDiskSpace() {
		return albumUsedDiskSpace;
	}

	/**
	 * プリント利用容量を取得する
	 * @return プリント利用容量
	 */
	public long getPrintDiskSpace() {
		return printDiskSpace;
	}

	/**
	 * 使用済みプリント利用容量を取得する
	 * @return 使用済みプリント利用容量
	 */
	public long getUsedPrintDiskSpace() {
		return printUsedDiskSpace;
	}

	/**
	 * アルバム登録可能数を取得する
	 * @return アルバム登録可能数
	 */
	public long getAlbumContentsCount() {
		return albumContentsCount;
	}

	/**
	 * 使用済みアルバム登録可能数を取得する
	 * @return 使用済みアルバム登録可能数
	 */
	public long getUsedAlbumContentsCount() {
		return albumUsedContentsCount;
	}

	/**
	 * プリント登録可能数を取得する
	 * @return プリント登録可能数
	 */
	public long getPrintContentsCount() {
		return printContentsCount;
	}

	/**
	 * 使用済みプリント登録可能数を取得する
	 * @return 使用済みプリント登録可能数
	 */
	public long getUsedPrintContentsCount() {
		return printUsedContentsCount;
	}

}
