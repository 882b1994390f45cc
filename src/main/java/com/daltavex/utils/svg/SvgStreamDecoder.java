/*
 * Glide decoder that parses an InputStream into an AndroidSVG document, sets its size to the
 * requested width and height unless the original size is requested, and wraps it as a Glide
 * resource; parse errors become IOException.
 */
package com.daltavex.utils.svg;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.ResourceDecoder;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

public class SvgStreamDecoder implements ResourceDecoder<InputStream, SVG> {
	@Override
	public Resource<SVG> decode(
			@NonNull InputStream source, int width, int height, @NonNull Options options)
			throws IOException
	{
		SVG svg;
		try {
			svg = SVG.getFromInputStream(source);

			// Integer.MIN_VALUE keeps the document's own size.
			if (width != Integer.MIN_VALUE) {
				svg.setDocumentWidth(width);
			}
			if (height != Integer.MIN_VALUE) {
				svg.setDocumentHeight(height);
			}
		} catch (SVGParseException ex) {
			// IOException is the only checked exception decode may throw, so the parse error is
			// wrapped with its cause kept.
			throw new IOException("Cannot load SVG from stream", ex);
		}
		return new SimpleResource<>(svg);
	}

	@Override
	public boolean handles(@NonNull InputStream source, @NonNull Options options) {
		// Accepts every stream, so non-SVG data is caught only when parsing in decode() fails.
		return true;
	}
}
