/*
 * Decodes a packed binary sprite from a byte array and draws its frames, modules and timed
 * sequences with LCDUI Graphics. The constructor reads frame sizes, then rebuilds each frame as a
 * PNG by patching width, height and the IHDR CRC into one shared buffer, then reads the module and
 * sequence tables. Drawing runs downward: drawSequenceFrame picks a module by elapsed time,
 * drawModule places each piece's frame at its offset, and drawFrame renders the frame image. When
 * extendedValues is set, frame sizes and module values take two bytes each, and readValue and
 * readUnsignedValue double the logical index to find them.
 */
package app.media;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	private int[]   pixelCache;
	private int[]   frameCache;
	private int     cacheOffset;
	private boolean extendedValues, useImages;
	private int     frameCount;
	/**
	 * setSequence rejects values at or above this limit; the constructor sets it to 1.
	 */
	private byte    sequenceLimit;
	private short   sequenceCount;
	private byte    currentSequence  = 0;
	private byte[]  frameSizes;
	/**
	 * Per module, the logical index of its first value in moduleData, with one extra end entry;
	 * each piece is a triple of frame, x offset and y offset.
	 */
	public short[] moduleStarts;
	public byte[]  moduleData;
	/**
	 * Sequence entries are byte triples whose byte 0 is a module index and byte 1 a duration in
	 * ticks; they are always single bytes, even in extended mode.
	 */
	private short[] sequenceStarts;
	private byte[]  sequenceData;
	/**
	 * Total ticks per sequence: the sum of its entries' durations.
	 */
	private int[]   sequenceLengths;
	private Image[] frameImages;
	
	private int     frameIndex;
	private boolean clamped;

	private boolean resetCache                = false;
	private int[]   rgbBuffer                = null;

	
	/**
	 * Marks every slot as uncached so the next drawPixels call fills it again.
	 */
	private void clearCache(){
		for(int i=0,l=frameCache.length;i<l;i++)	
			frameCache[i]= -1;
	}
	
	public final void setSequence(int sequence) {
		if (sequence >= this.sequenceLimit)
			return;
		this.currentSequence= (byte)sequence;
	}
	
	/**
	 * CRC-32 lookup table, built on the first createPngImage call and shared by all sprites.
	 */
	private static int[]crcTable =null;
	
	/**
	 * Builds one frame's PNG in pngBuffer: headerStart+headerEnd, then the payload from the stream,
	 * then the trailer. The offsets assume pngBuffer begins with the PNG signature and IHDR chunk.
	 */
	private static Image createPngImage(DataInputStream dis, byte []pngBuffer, byte []headerStart, byte[]headerEnd,byte[] trailer, int width, int height) throws IOException {
		// read PNG datas
		int len = headerStart.length + headerEnd.length;
		// The payload goes right after the two header pieces; the constructor sized pngBuffer to
		// fit the largest payload plus header and trailer.
		int payloadLength = dis.readInt();
		dis.read(pngBuffer, len, payloadLength);
		System.arraycopy(trailer, 0, pngBuffer, len + payloadLength, trailer.length);
		
		// adjust width & height
		writeInt(width, pngBuffer, 16);
		// Offsets 16 and 20 are the IHDR width and height fields, after the 8-byte signature,
		// 4-byte chunk length and 4-byte chunk type.
		writeInt(height, pngBuffer, 20);
		
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int k = n;
				int j = 8;
				while (--j >= 0) {
					if ((k & 1) != 0) {
						// 0xedb88320 is the reflected CRC-32 polynomial that PNG uses.
						k = 0xedb88320 ^ (k >>> 1);
					} else {
						k >>>= 1;
					}
				}
				crcTable[n] = k;
			}
		}

		// write PNG checksum over the 17 bytes starting at offset 12
		int crc = 0xFFFFFFFF;
		int pos = 12;
		// The 17 bytes are the 4-byte IHDR type plus its 13 data bytes; the CRC must be recomputed
		// because width and height were just changed.
		for (int n=17; --n >= 0 ;)
		{
			crc = crcTable[(crc ^ pngBuffer[pos++]) & 0xff] ^ (crc >>> 8);
		}
		
		// The CRC goes at 29 = 12 + 17, right after the IHDR data; the final XOR completes the
		// standard CRC-32.
		writeInt(crc ^ 0xFFFFFFFF, pngBuffer, 29);
		
		// apply PNG
		return Image.createImage(pngBuffer, 0, payloadLength + len + trailer.length);
	}

	public Sprite(byte[] data, int offset) {
		useImages             = true;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data, offset,
					data.length - offset);
			DataInputStream dis = new DataInputStream(bais);
			byte []headerStart,headerEnd,trailer,pngBuffer;
			byte version = dis.readByte();

			// Only version 1 has the flag byte; other versions keep single-byte values.
			if (version == 1)
				extendedValues = dis.readByte() == 1;

			this.frameCount = dis.readShort();

			// Two values per frame, width then height, each one byte or two.
			if (extendedValues)
				frameSizes = new byte[frameCount << 2];
			else
				frameSizes = new byte[frameCount << 1];
			
			for (int n = 0; n < frameCount; n++) {
				int ndx = (n << 1);
				readFrameSize(dis, frameSizes, ndx);
				readFrameSize(dis, frameSizes, ndx + 1);
			}

			// The first frameCount slots hold plain frames; slot frameCount + f holds frame f's
			// flipped variant, or stays null if it has none.
			frameImages      = new Image[frameCount << 1];
			
			headerStart = new byte[dis.readInt()];
			dis.read(headerStart);
			headerEnd = new byte[dis.readInt()];
			dis.read(headerEnd);
			trailer = new byte[dis.readInt()];
			dis.read(trailer);
			// The int read here is the largest payload. The header pieces are copied once, and
			// each createPngImage call rewrites only the payload, trailer, size and CRC.
			pngBuffer = new byte[dis.readInt() + headerStart.length + headerEnd.length + trailer.length];
			// create sprite buffer
			System.arraycopy(headerStart, 0, pngBuffer, 0, headerStart.length);
			System.arraycopy(headerEnd, 0, pngBuffer, headerStart.length, headerEnd.length);

			for (int n = 0; n < frameCount; n++) {
				int ndx      = (n << 1);
				frameImages[n] = createPngImage(dis, pngBuffer,headerStart,headerEnd,trailer, readUnsignedValue(frameSizes, ndx),
						readUnsignedValue(frameSizes, ndx + 1));
			}
			// The count and the frame indices are unsigned bytes, so only frames 0 to 255 can get
			// a flipped variant.
			int hflipCount = 0xFF & dis.readByte();
			
			for (int n = 0; n < hflipCount; n++) {
				int frame = 0xFF & dis.readByte();
				frameImages[frameCount + frame] = createPngImage(dis, pngBuffer,headerStart,headerEnd,trailer,
						this.getFrameWidth(frame), this.getFrameHeight(frame));
			}
			// read module datas
			int moduleCount = dis.readShort();
			moduleStarts = new short[moduleCount + 1];
			moduleStarts[0] = 0;
			for (int n = 0; n < moduleCount; n++)
				moduleStarts[n + 1] = (short) (dis.readShort() * 3);
			// Extended values take two bytes each, so the byte length doubles.
			if (extendedValues)
				moduleData = new byte[moduleStarts[moduleCount] << 1];
			else
				moduleData = new byte[moduleStarts[moduleCount]];
			
			dis.read(this.moduleData);

			// read sequence datas
			sequenceCount= dis.readShort();
			sequenceStarts = new short[sequenceCount + 1];
			sequenceStarts[0] = 0;
			for (int n = 0; n < sequenceCount; n++)
				sequenceStarts[n + 1] = (short) (dis.readShort() * 3);
			sequenceData = new byte[sequenceStarts[sequenceCount]];
			dis.read(sequenceData);

			// calc sequence lengths
			sequenceLengths = new int[sequenceStarts.length - 1];
			for (int n = 0; n < sequenceLengths.length; n++) {
				sequenceLengths[n] = 0;
				// Adds each entry's byte 1; durations 5 and 10 give a length of 15 ticks.
				for (int entry = 0, l = ((sequenceStarts[n + 1] - sequenceStarts[n]) / 3); entry < l; ++entry)
					sequenceLengths[n] += 0xFF & sequenceData[sequenceStarts[n] + (entry * 3) + 1];
			}
			
			// sprite ready to use !
			sequenceLimit= 1;
			currentSequence= 0;
			
			System.gc();
		} catch(Exception e) {
			// A failed read stops parsing, and every field after it stays null or zero.
			e.printStackTrace();
		}
	}

	private static void writeInt(int value, byte[] buf, int offset) {
		buf[offset] = (byte) (value >> 24);
		buf[offset + 1] = (byte) ((value >> 16) & 0xFF);
		buf[offset + 2] = (byte) ((value >> 8) & 0xFF);
		buf[offset + 3] = (byte) (value & 0xFF);
	}

	
	public int readValue(byte []array,int offset){
		if (extendedValues) {
			// The high byte sign-extends, so bytes 0xFF,0xFE give -2; in single-byte mode the
			// value is a signed byte.
			return ((array[(offset << 1)] << 8) | (0xFF & array[(offset << 1) + 1]));
		} 
		return array[offset];
	}



	public int readUnsignedValue(byte[] array, int offset) {
		if (extendedValues) {
			// The same bytes give 65534 here, and a single byte 0xFE gives 254.
			return 0xFFFF & ((array[offset << 1] << 8) | (0xFF & array[(offset << 1) + 1]));
		} 
		
		return 0xFF & array[offset];
	}
	
	
	/**
	 * offset is a logical index; extended mode writes at offset<<1, which is where readValue
	 * looks. It returns the bytes consumed, or 0 after a read error, which the constructor
	 * ignores.
	 */
	private int readFrameSize(DataInputStream dis, byte[] sizes, int offset) {
		try {
			if (extendedValues) {
				sizes[offset<<1] = dis.readByte();
				sizes[(offset<<1)+1]  = dis.readByte();
				return 2;
			} else {
				sizes[offset]= dis.readByte();
				return 1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	public final int getFrameWidth(int frame) {
		return readUnsignedValue(frameSizes, frame << 1);
	}

	public final int getFrameHeight(int frame) {
		return readUnsignedValue(frameSizes, (frame << 1) + 1);
	}

	public final int getModuleWidth(int module) {
		// Spans from the leftmost piece edge to the rightmost: pieces at x=-4 width 10 and x=8
		// width 6 give min -4, max 14, width 18.
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		int frame;
		int x;

		for (int n = moduleStarts[module]; n < moduleStarts[module + 1]; n += 3) {
			x = readValue(moduleData,(n + 1));
			frame = readUnsignedValue(moduleData, n);
			min = Math.min(min, x);
			max = Math.max(max, x + getFrameWidth(frame));
		}
		return (max - min);
	}

	public final void drawFrame(Graphics g, int frame, int x, int y,
			int transformType) {
		// The constructor sets useImages to true, so frames go through drawImage.
		if (useImages)
			drawImage(g, frame, x, y, transformType);
		if (!useImages)
			drawPixels(g, frame, x, y, transformType);
	}

	public final void drawFrameAligned(Graphics g, int frame, int x, int y,
			int transformType, int align) {
		// Anchors are resolved by hand, then drawn TOP|LEFT; HCENTER wins over RIGHT and VCENTER
		// over BOTTOM. HCENTER with width 20 at x=50 draws at 40.
		if (useImages) {
			if ((align & Graphics.HCENTER) != 0)
				x -= frameImages[frame].getWidth() >> 1;
			else if ((align & Graphics.RIGHT) != 0)
				x -= frameImages[frame].getWidth();

			if ((align & Graphics.VCENTER) != 0)
				y -= frameImages[frame].getHeight() >> 1;
			else if ((align & Graphics.BOTTOM) != 0)
				y -= frameImages[frame].getHeight();
			
			drawImage(g, frame, x, y, transformType);
		}
		
		// Same anchor rules, using the stored frame size.
		if (!useImages) {
			int w = getFrameWidth(frame);
			int h = getFrameHeight(frame);

			if ((align & Graphics.HCENTER) != 0)
				x -= w >> 1;
			else if ((align & Graphics.RIGHT) != 0)
				x -= w;

			if ((align & Graphics.VCENTER) != 0)
				y -= h >> 1;
			else if ((align & Graphics.BOTTOM) != 0)
				y -= h;
			
			drawPixels(g, frame, x, y, transformType);
		}
		
	}

	public final void drawModule(Graphics g, int module, int x, int y, int transformType) {
		// Each triple is a frame, an x offset and a y offset; the y offset applies the same way in
		// both branches.
		for (int n = moduleStarts[module]; n < moduleStarts[module + 1]; n += 3) {
			int frame  = readUnsignedValue(moduleData, n);			
			// TRANS_MIRROR mirrors each piece about x. Offset 4 and width 10 at x=100 draws at 86
			// instead of 104.
			if (transformType == javax.microedition.lcdui.game.Sprite.TRANS_MIRROR){
				drawFrame(g, frame, x-readValue(moduleData,(n + 1))-getFrameWidth(frame), y+readValue(moduleData,(n + 2)), transformType);
			}else
				drawFrame(g, frame, x+readValue(moduleData,(n + 1)), y+readValue(moduleData,(n + 2)), transformType);
		}
	}

	public final int drawSequenceFrame(Graphics g, int sequence, long time, int x, int y, int transformType, boolean loop) {
		clamped = false;
		
		// Durations are stored in ticks, so time is first divided by 10.
		time = time / 10;
		if (loop) {
			// Looping wraps: with length 15, time 170 gives 17 ticks, which wraps to 2.
			time = time % sequenceLengths[sequence];
		} else if (time >= sequenceLengths[sequence]) {
			clamped = true;
			time = sequenceLengths[sequence];
		}
		int currentTime = 0;
		int n = 0;

		// Adds durations until they reach the tick count. With durations 5 and 10, 7 ticks ends at
		// entry 1; exactly 5 stays on entry 0; 0 ticks skips the loop.
		while (currentTime < time) {
			currentTime += sequenceData[sequenceStarts[sequence] + (n * 3) + 1]
			                            & 0xFF;
			if (currentTime >= time)
				break;
			++n;
		}

		frameIndex = n;
		n = sequenceStarts[sequence] + (n * 3);

		drawModule(g, sequenceData[n] & 0xFF, x, y, transformType);

		// -1 tells the caller a non-looping sequence has ended; otherwise this is the index of the
		// drawn entry.
		if (clamped)
			return -1;
		return frameIndex;
	}

	public final void drawSequence(Graphics g, int sequence, long time, int x,
			int y, boolean loop) {
		drawSequenceFrame(g, sequence, time, x, y, javax.microedition.lcdui.game.Sprite.TRANS_NONE, loop);
	}

	public final boolean isSequenceEnded(int sequence, int time) {
		// Uses the same tick conversion; with a length of 15, this is true from time 150 on.
		return (time / 10) >= sequenceLengths[sequence];
	}

	private void drawPixels(Graphics g,int frame, int x, int y,	
			int transformType) {
		final int w      = getFrameWidth(frame);
		final int h      = getFrameHeight(frame);
		// One cache slot per sequence and frame pair; -1 means that frame is not cached yet.
		int       offset = frameCache[(frameCount * currentSequence) + frame];

		if (offset == -1) {
			int pos = cacheOffset;

			if ((0 - (pos + (w * h))) < 0) {
				this.clearCache();
				pos   = cacheOffset = 0;
			}

			frameCache[(frameCount * currentSequence) + frame] = pos;
			offset = pos;
			
			// copy the frame's pixel runs into the cache
			for (int n = ((int[]) null)[frame]; n < ((int[]) null)[frame + 1]; n++) {
				int len = (0xff & ((byte[]) null)[n]) + 1;
				System.arraycopy(null, 0, null, pos, len);
				pos += len;
			}
			
			cacheOffset = pos;
		}
		
		pixelCache= null;

		boolean translated= false;
		int tX= 0, tY= 0;
		
		// Negative coordinates move the origin instead, so drawRegion gets 0,0; the translation is
		// undone after drawing.
		if (x < 0 || y < 0) {
			translated= true;
			tX= x;
			tY= y;
			x= 0;
			y= 0;
			g.translate(tX, tY);
		}
		
		// The buffer is reused and only reallocated when a frame needs more pixels.
		if(this.rgbBuffer == null || rgbBuffer.length < w*h){
			rgbBuffer = new int[w * h];
		}
		
		System.arraycopy(pixelCache, offset, rgbBuffer, 0, w*h);
		Image im = Image.createRGBImage(rgbBuffer, w, h, true);
		
		g.drawRegion(im, 0, 0, w, h, transformType, x, y,Graphics.TOP|Graphics.LEFT);
		
		if (translated)
			g.translate(-tX, -tY);
	}

	private void drawImage(Graphics g,int frame, int x, int y,
			int transform) {		
		
		// TRANS_MIRROR uses the prebuilt flipped image when one exists.
		if (transform == javax.microedition.lcdui.game.Sprite.TRANS_MIRROR) {
			// Mirroring uses the flipped variant if the constructor built one, else the plain
			// frame; any other transform value draws the frame unchanged.
			if(frameImages[frame + frameCount] != null){
				frame += frameCount;	
			}
			
		}
		
		g.drawImage(frameImages[frame],x,y,Graphics.TOP|Graphics.LEFT);
	}
	
}
