/*
 * Follows positions that move one step at a time, keeping the last position reached by a single
 * step, so peek can skip over a jump.
 */
package app.barcode;

class EdgeTracker
{
	private int previous;
	private int current;
	private int beforePrevious;

	private boolean rtl;

	EdgeTracker(int start, boolean rtl)
	{
		if (rtl)
		{
			this.beforePrevious = start - 3;
			this.previous = start - 2;
			this.current = start - 1;
		}
		else
		{
			this.beforePrevious = start + 3;
			this.previous = start + 2;
			this.current = start + 1;
		}
		this.rtl = rtl;
	}

	/**
	 * History shifts only when the new value or current was a single step from its predecessor (+1
	 * when rtl, -1 otherwise); otherwise only current is replaced.
	 */
	void push(int next)
	{
		if (rtl)
		{
			if (next == current + 1 || current == previous + 1)
			{
				beforePrevious = previous;
				previous = current;
			}
			current = next;
		}
		else
		{
			if (next == current - 1 || current == previous - 1)
			{
				beforePrevious = previous;
				previous = current;
			}
			current = next;
		}
	}

	int peek()
	{
		if (rtl)
		{
			if (current == previous + 1)
			{
				return current;
			}
			else
			{
				return previous;
			}
		}
		else
		{
			if (current == previous - 1)
			{
				return current;
			}
			else
			{
				return previous;
			}
		}
	}
}
