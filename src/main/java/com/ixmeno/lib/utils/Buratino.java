package com.ixmeno.lib.utils;

import java.util.HashSet;

/**
 * класс для вычисления номеров квадратов по долготам
 *
 */
public class Buratino {

    /**
     * RES + nZoom - M equals nZoom - 1, the number of bits in a square number at that zoom. Zoom 3
     * gives 4 columns and 2 rows.
     */
    public static final long RES = 2; //стартовое разрешение 2 бинарных знака
    public static final long M = 3; //коэффициент

    /**
     * преобразуем долготу в O1
     */
    public static long normX(double fX) {
        // Maps -180..180 onto 0..2^32, so exactly 180 gives 2^32, one column past the last. The
        // cast happens before the division by 360.
        return  (long) ((fX + 180d) * 0x100000000L) / 360L;
    }

    /**
     * преобразуем широту в O2
     */
    public static long normY(double fY) {
        // Y grows southward: 90 maps to 0 and -90 maps to 2^31. Per degree this is the same scale
        // as normX, so a square spans the same number of degrees in both directions.
        return  (long) ((90d - fY) * 0x80000000L) / 180L;
    }

    /**
     * номер квадрата на данном зуме
     * @param fX
     * @param nZoom
     */
    public static long getSquareX(double fX, int nZoom) {
        // The shift count is 33 - nZoom, which stays in range for zoom 1..33. Example: 12.412 at
        // zoom 3 gives normX of about 2.30e9, and shifting right by 30 gives column 2.
        return (normX(fX) >> (int)(0x20 - (RES + nZoom - M)));
    }

    /**
     * номер квадрата на данном зуме
     * @param fY
     * @param nZoom
     */
    public static long getSquareY(double fY, int nZoom) {
        return (normY(fY) >> (int)(0x20 - (RES + nZoom - M)));
    }

    
    public static void test(int nZoom, double fX, double fY) {
    	Log.d("nZoom: "+nZoom+ " fX: "+ fX +" fY: "+ fY + " = "+ nZoom+":"+getSquareX(fX, nZoom)+":"+getSquareY(fY, nZoom));
    }
    
    public static void testSuite() {
    	test(3, -173.1234, 65.789);
    	test(3, 12.412, -63.719);
    	test(17, -173.1234, 65.789);
    	test(17, 12.412, -63.719);
    }
    
    /**
     * получение всех квадратов данного зума по заданным координатам
     */
	public static HashSet<String> getFitSquares(double fEast, double fNorth, double fWest, double fSouth, int nZoom) {
    	Log.d("Buratino enter: x1:"+fEast+" y1:"+fNorth+" x2:"+fWest+" y2:"+fSouth);
    	HashSet<String> oRes=new HashSet<String>();
   		// Widens the box by one square on every side. Padded numbers are not wrapped, so keys may
   		// hold -1 or an index past the last column.
   		long nX1 = getSquareX(fEast, nZoom) + 1;
   		long nY1 = getSquareY(fNorth, nZoom) - 1;
   		long nX2 = getSquareX(fWest, nZoom)- 1;
   		long nY2 = getSquareY(fSouth, nZoom)+ 1;
   		// A west column greater than the east column means the box crosses the 180 meridian, so
   		// the columns are covered in two runs.
   		if (nX2<=nX1) {
   			for (long iX=nX2; iX<=nX1; iX++) 
   	   			for (long iY=nY1; iY<=nY2; iY++) {
   					// Keys take the form "zoom:x:y", the same form test() logs. The set drops
   					// squares that both runs cover.
   					oRes.add(String.valueOf(nZoom)+":"+iX+":"+iY);
   				}   			
   		}
   		else {
   			//сначала рисуем все от X2 до максимума
   			long nRightSquareX = (1 << (int)(nZoom + RES - M)) - 1;
   			// The last column at this zoom is 2^(nZoom-1) - 1, e.g. 3 at zoom 3.
   			for (long iX=nX2; iX<=nRightSquareX; iX++) 
   	   			for (long iY=nY1; iY<=nY2; iY++) {
   					oRes.add(String.valueOf(nZoom)+":"+iX+":"+iY);
   				}   			
   			//теперь все от 0 до X1
   			for (long iX=0; iX<=nX1; iX++) 
   	   			for (long iY=nY1; iY<=nY2; iY++) {
   					oRes.add(String.valueOf(nZoom)+":"+iX+":"+iY);
   				}   			
   		}
    	return oRes;
    }    

}
