package app.barcode;

import java.util.ArrayList;

/**
 * Decodes at a fixed set of thresholds for one thread, stopping early once the shared collector
 * reports it is full.
 */
class DecodeWorker implements Runnable 
{
	private static final boolean DEBUG = false;
	
	private RegionCollector collector;
	
	private GrayImage image;
	
	private ArrayList engines;
	
	private int[] thresholds;
	
	private DebugOverlay hints;
	
	private boolean embossed;
	
	DecodeWorker(RegionCollector collector, GrayImage image, ArrayList engines, 
			int[] thresholds, DebugOverlay hints, boolean embossed) 
	{
		this.collector = collector;
		this.image = image;
		this.engines = engines;
		this.thresholds = thresholds;
		this.hints = hints;
		this.embossed = embossed;
	}

	public void run()
	{
		for (int i = 0; i < thresholds.length; i++)
		{
			// Checked before each threshold so that all workers stop soon after the collector fills up.
			if (collector.isFull())
			{
				break;
			}
			image.scanSegments(engines, thresholds[i], collector, embossed);
		}
	}
}
