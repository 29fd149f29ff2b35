package app.barcode;

import java.util.ArrayList;

/**
 * Decodes a fixed set of rows for one thread, stopping early once the shared collector reports it
 * is full.
 */
class DecodeWorker implements Runnable 
{
	private static final boolean DEBUG = false;
	
	private RegionCollector canceller;
	
	private GrayImage decoder;
	
	private ArrayList candidates;
	
	private int[] rowIndices;
	
	private DebugOverlay hints;
	
	private boolean tryHarder;
	
	DecodeWorker(RegionCollector canceller, GrayImage decoder, ArrayList candidates, 
			int[] indices, DebugOverlay hints, boolean tryHarder) 
	{
		this.canceller = canceller;
		this.decoder = decoder;
		this.candidates = candidates;
		this.rowIndices = indices;
		this.hints = hints;
		this.tryHarder = tryHarder;
	}

	public void run()
	{
		for (int i = 0; i < rowIndices.length; i++)
		{
			// Checked before each row so that all workers stop soon after the collector fills up.
			if (canceller.isFull())
			{
				break;
			}
			decoder.scanSegments(candidates, rowIndices[i], canceller, tryHarder);
		}
	}
}
