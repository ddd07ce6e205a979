/*
 * Tests a file with RandomAccessFile for the fixed MP4 box layout listed in the Javadoc. It reads
 * each box's big-endian 32-bit size and type, moves between boxes with seek, and returns false at
 * the first mismatch. On success it stores the mvhd creation time, converted to Unix milliseconds,
 * for getCreateTime, so that getter is only meaningful after the check has returned true.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Mp4Info {
    /**
     * Each type is four ASCII bytes packed big-endian, which is the form readInt returns them in.
     */
    public static final int TYPE_FTYP = 0x66747970;     // "ftyp"
    public static final int TYPE_MOOV = 0x6D6F6F76;     // "moov"
    public static final int TYPE_MVHD = 0x6D766864;     // "mvhd"
    public static final int TYPE_UUID = 0x75756964;     // "uuid"
    public static final int TYPE_CNCV = 0x434E4356;     // "CNCV"
    public static final int TYPE_CANO = 0x43616E6F;     // "Cano"
    public static final int TYPE_NMP4 = 0x6E4D5034;     // "nMP4"
    public static final int TYPE_UDTA = 0x75647461;     // "udta"

    // 1904年起点の秒をUNIX時刻のミリ秒に換算するためのオフセット
    public static final long DATE_OFFSET = 2082844800000L;
    /**
     * Assigned only on a successful check, so a later failed check leaves the previous value in
     * place; it is 0 before any success.
     */
    private long createTime;

    /**
     * CANONのMP4ファイルかどうか判定する
     * 判定条件
     * ・先頭にftypボックスが存在すること
     * ・ftypボックスの次にmoovボックスがあること
     * ・moovボックスの最初のボックスがuuidボックスであること
     * ・uuidボックス内のCNCVボックスの内容が「Cano」「nMP4」であること
     * ・uuidボックスの次(udtaボックスがあればその次)にmvhdボックスがあること
     * 判定できた場合、mvhdボックスの作成時間をMp4Infoに保持する
     * @param filePath ファイルパス
     * @return CANONのMP4ファイルの場合 true
     * @throws IOException 読み込みに失敗した場合
     */
    public boolean isCanonMp4(String filePath) throws IOException {
        // The stream is opened read-only, and any read past the end raises an IOException, which
        // propagates to the caller.
        try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
        // The pointer is 0 right after opening, so this equals the file length.
        long fileSize = file.length() - file.getFilePointer();
        long readSize;

        // ftypボックスのサイズを読み込む
        long boxSize = file.readInt();
        // A box must end before the file does, and a size that is negative as a signed int is
        // rejected.
        if( boxSize >= fileSize ) {
            // ボックスサイズがファイルサイズを超えている
            file.close();
            return false;
        } else if (boxSize < 0) {
            // ボックスサイズが負数
            file.close();
            return false;
        }
        // フォーマットタイプを読み込む
        int formatType = file.readInt();
        if (formatType != TYPE_FTYP) {
            // ftypボックスが無いファイルは判定しない
            file.close();
            return false;
        }
        // Offset where the moov box begins, right after ftyp.
        readSize = boxSize;
        // moovボックスの開始位置に移動
        file.seek(readSize);

        // moovボックスのサイズを読み込む
        boxSize = file.readInt() + readSize;
        if( boxSize >= fileSize ) {
            // ボックスサイズがファイルサイズを超えている
            file.close();
            return false;
        }
        // フォーマットタイプを読み込む
        formatType = file.readInt();
        if (formatType != TYPE_MOOV) {
            // moovボックスが無いファイルは判定しない
            file.close();
            return false;
        }
        // moovボックスの最初のボックス(uuid)に移動
        readSize += 8;  // ボックスサイズとフォーマットタイプ
        // Offset of moov's first child, 8 bytes past the moov start.
        file.seek(readSize);

        // uuidボックスの終端位置
        long uuidBoxEnd = file.readInt() + readSize;
        if( uuidBoxEnd >= fileSize ) {
            // ボックスサイズがファイルサイズを超えている
            file.close();
            return false;
        }
        // フォーマットタイプを読み込む
        formatType = file.readInt();
        if (formatType != TYPE_UUID) {
            // uuidボックスが無いファイルは判定しない
            file.close();
            return false;
        }
        // goto CNCVボックス
        readSize += 8;  // ボックスサイズとフォーマットタイプ
        // uuid は何もせずに16Byte読み飛ばす。
        readSize += 16;

        // The CNCV header lies at the moov start plus 8 + 8 + 16. For example, a 24-byte ftyp puts
        // moov at 24, uuid at 32 and CNCV at 56.
        file.seek(readSize);

        boxSize = file.readInt() + readSize;
        if( boxSize >= fileSize ) {
            // ボックスサイズがファイルサイズを超えている
            file.close();
            return false;
        }
        // フォーマットタイプを読み込む
        formatType = file.readInt();
        if (formatType != TYPE_CNCV) {
            // CNCVボックスが無いファイルは判定しない
            file.close();
            return false;
        }
        // Cano and nMP4
        int canoTag = file.readInt();
        // The two words right after the CNCV header must be the Cano and nMP4 tags.
        int nmp4Tag = file.readInt();
        if (canoTag != TYPE_CANO || nmp4Tag != TYPE_NMP4) {
            file.close();
            return false;
        }

        // uuidボックスの次のボックスに移動
        file.seek(uuidBoxEnd);
        // ボックスのサイズを読み込む
        int nextBoxSize = file.readInt();
        // フォーマットタイプを読み込む
        formatType = file.readInt();
        // Only one udta box is skipped; any other box in this position fails the mvhd test below.
        if (formatType == TYPE_UDTA) {
            // udtaボックスを読み飛ばす
            file.seek(uuidBoxEnd + nextBoxSize);
            // mvhdボックスのサイズを読み込む
            file.readInt();
            formatType = file.readInt();
        }
        if (formatType != TYPE_MVHD) {
            // mvhdボックスが無いファイルは判定しない
            file.close();
            return false;
        }

        // mvhdボックスのバージョン・フラグを読み飛ばす
        file.readInt();

        // mvhdボックスの作成時間を読み込む
        byte[] buf4bytes = new byte[4];
        // In a version-0 mvhd, as defined by the ISO base media format, creation_time is 32-bit
        // seconds since 1904 and follows the 4-byte version and flags.
        file.read(buf4bytes, 0, 4);
        createTime = 0L;
        // Builds an unsigned big-endian value; the 0xff mask keeps a byte such as 0x80 from
        // sign-extending, so bytes 80 00 00 00 give 2147483648.
        for (int i = 0; i < 4; i++) {
            createTime = createTime << 8;
            createTime = createTime | (0x000000ff & buf4bytes[i]);
        }
        // 作成時間をミリ秒に変換
        createTime = createTime * 1000L - DATE_OFFSET;
        // Example: 2082844800 seconds becomes 2082844800000 ms minus DATE_OFFSET, which is 0, the
        // Unix epoch.
        file.close();
        return true;
        }
    }

    // isCanonMp4 で読み込んだ作成時間(ミリ秒)
    public long getCreateTime() {
        return createTime;
    }

}
