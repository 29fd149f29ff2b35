/*
 * Sums the added points and gives the least-squares line y = slope*x + intercept; the denominator
 * is zero unless at least two x values differ.
 */
package app.barcode;

class LeastSquaresFit {
	private int count=0;
	private double sumX=0d, sumY=0d, sumXY=0d, sumXX=0d, sumYY=0d;

	void accumulate(int x, int y) {
		sumX += x;
		sumY += y;
		sumXY += x * y;
		sumXX += x * x;
		sumYY += y * y;
		count++;
	}

	double slope() {
		return (count * sumXY - sumX * sumY) / (count * sumXX - sumX * sumX);
	}

	double intercept() {
		return (sumXX * sumY - sumXY * sumX) / (count * sumXX - sumX * sumX);
	}
}
