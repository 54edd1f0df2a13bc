package firmware;

import java.util.Arrays;

/**
 * A firmware image read from a Motorola S-record file: S1/S2/S3 data records, an S0 header whose
 * data bytes are the version as ASCII text (e.g. "1.11"), and S5-S9 records that are checked and
 * skipped.
 *
 * Addresses 0x000000-0x0FFFFF are the 2 KB area (extended = true): block n, 0-511, starts at n * 0x800.
 * Addresses 0x100000-0x101FFF are the 128-byte area (extended = false): block 0x8000 + k, k 0-63,
 * starts at 0x100000 + k * 0x80. Data outside these is ignored; bytes the file does not give read
 * as 0xFF.
 */
public class FirmwareImage {
	private static final int	SMALL_BASE = 0x100000;

	public String		versionText = "";
	public float		versionNumber = 0f;

	private byte[][]	smallBlocks = new byte[64][];		//128バイトブロック
	private byte[][]	largeBlocks = new byte[512][];		//2kバイトブロック

	//0:読み込み成功 1:読めないファイル
	public int load(String text) {
		String	version = null;

		versionText = "";
		versionNumber = 0f;
		smallBlocks = new byte[64][];
		largeBlocks = new byte[512][];

		for (String line : text.split("\n")) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			if ((line.length() < 4) || (line.charAt(0) != 'S') || ((line.length() & 1) != 0)) {
				return 1;
			}

			int		type = line.charAt(1) - '0';
			int[]	b = new int[(line.length() - 2) / 2];
			int		sum = 0;
			for (int i = 0; i < b.length; i++) {
				int hi = Character.digit(line.charAt(2 + i * 2), 16);
				int lo = Character.digit(line.charAt(3 + i * 2), 16);
				if ((hi < 0) || (lo < 0)) {
					return 1;
				}
				b[i] = (hi << 4) | lo;
				sum += b[i];
			}

			// b[0] counts the address, data and checksum bytes; all bytes together sum to 0xFF.
			int		alen;
			switch (type) {
			case 0: case 1: case 5: case 9:	alen = 2; break;
			case 2: case 6: case 8:			alen = 3; break;
			case 3: case 7:					alen = 4; break;
			default:						return 1;
			}
			if ((b[0] != b.length - 1) || (b[0] < alen + 1) || ((sum & 0xff) != 0xff)) {
				return 1;
			}

			int		addr = 0;
			for (int i = 0; i < alen; i++) {
				addr = (addr << 8) | b[1 + i];
			}
			if (type == 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1 + alen; i < b.length - 1; i++) {
					sb.append((char)b[i]);
				}
				version = sb.toString().trim();
			} else if (type <= 3) {
				for (int i = 1 + alen; i < b.length - 1; i++, addr++) {
					putByte(addr, b[i]);
				}
			}
		}

		if (version == null) {
			return 1;
		}
		try {
			versionNumber = Float.parseFloat(version);
		} catch (NumberFormatException e) {
			return 1;
		}
		versionText = version;
		return 0;
	}

	public boolean hasBlock(boolean extended, int idx) {
		return block(extended, idx) != null;
	}

	public int readByte(boolean extended, int idx, int offset) {
		byte[]	blk = block(extended, idx);
		if ((blk == null) || (offset < 0) || (offset >= blk.length)) {
			return 0xff;
		}
		return blk[offset] & 0xff;
	}

	private byte[] block(boolean extended, int idx) {
		if (extended) {
			return ((idx >= 0) && (idx < 512)) ? largeBlocks[idx] : null;
		}
		idx -= 0x8000;
		return ((idx >= 0) && (idx < 64)) ? smallBlocks[idx] : null;
	}

	private void putByte(int addr, int v) {
		byte[][]	blocks;
		int			size;

		if ((addr >= 0) && (addr < SMALL_BASE)) {
			blocks = largeBlocks;
			size = 0x800;
		} else if ((addr >= SMALL_BASE) && (addr < SMALL_BASE + 0x2000)) {
			blocks = smallBlocks;
			size = 0x80;
			addr -= SMALL_BASE;
		} else {
			return;
		}
		int n = addr / size;
		if (blocks[n] == null) {
			blocks[n] = new byte[size];
			Arrays.fill(blocks[n], (byte)0xff);
		}
		blocks[n][addr % size] = (byte)v;
	}
}
