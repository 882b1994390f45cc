package com.daltavex.utils.svg;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.ResourceDecoder;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

import x3.e_2;

import z3.v_2;

/**
 * Registered by SvgModule to turn raw streams into SVG documents.
 */
public class SvgStreamDecoder implements ResourceDecoder<InputStream, SVG> {
	@Override
	public v_2<SVG> a(
			@NonNull InputStream source, int width, int height, @NonNull e_2 options)
			throws IOException
	{
		SVG svg;
		try {
			// Parse errors are rethrown as IOException so the caller sees an ordinary load
			// failure.
			svg = SVG.h(source);

			// Integer.MIN_VALUE keeps the document's own size.
			if (width != Integer.MIN_VALUE) {
				svg.t(width);
			}
			if (height != Integer.MIN_VALUE) {
				svg.s(height);
			}
		} catch (SVGParseException ex) {
			throw new IOException("Cannot load SVG from stream", ex);
		}
		return new f4.b_2<>(svg);
	}

	@Override
	public boolean b(@NonNull InputStream source, @NonNull e_2 options) {
		// Accepts every stream, so non-SVG data is caught only when parsing in a() fails.
		return true;
	}
}
