package com.valberen.android.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class Money {
    
  private static int ROUNDING_MODE = BigDecimal.ROUND_HALF_EVEN;

  public static final DecimalFormat FORMAT_PRICE = new DecimalFormat("$0.00");
  private static int DECIMALS = 2;
  private static int EXTRA_DECIMALS = 4;
  private static final BigDecimal TWO = new BigDecimal("2");
  private static BigDecimal HUNDRED = new BigDecimal("100");

  /**
   * Add two amounts of money.
   * @param aAmountOne any monetary amount
   * @param aAmountTwo any monetary amount
   */
  public static BigDecimal getSum(BigDecimal aAmountOne, BigDecimal aAmountTwo){
    return aAmountOne.add(aAmountTwo);
  }

  /**
   * Returns aAmountTwo minus aAmountOne, the reverse of the argument order: (150, 200) gives 50.
   */
  public static BigDecimal getDifference(BigDecimal aAmountOne, BigDecimal aAmountTwo){
    return aAmountTwo.subtract(aAmountOne);
  }

  /**
   * The quotient keeps the scale of the sum: 1.00 + 2.01 = 3.01, and halving gives 1.505, which
   * rounds half-even to 1.50.
   */
  public static BigDecimal getAverage(BigDecimal aAmountOne, BigDecimal aAmountTwo){
    return getSum(aAmountOne, aAmountTwo).divide(TWO, ROUNDING_MODE);
  }
  
  public static BigDecimal getPercentage(BigDecimal aAmountOne, BigDecimal aAmountTwo){
	  BigDecimal result = aAmountOne.multiply(aAmountTwo);
	  result = result.divide(HUNDRED,  ROUNDING_MODE);
	  return rounded(result);
  }

  /**
   * aAmountOne is the old value, aAmountTwo is the newer value.
   * Returns the percentage change in going from aAmountOne to aAmountTwo.
   * E.g. 150, 200 would give 33.33 percent.
   */
  public static BigDecimal getPercentageChange(BigDecimal aAmountOne, BigDecimal aAmountTwo){
    //do the math without mutating the params
      
    BigDecimal fractionalChange = getDifference(aAmountOne, aAmountTwo).divide(aAmountOne, EXTRA_DECIMALS, ROUNDING_MODE);
    // An aAmountOne of zero makes the divide above throw ArithmeticException. The ratio is cut to
    // four decimals before scaling: 50/150 = 0.3333, and times 100 rounds to 33.33.
    return rounded(fractionalChange.multiply(HUNDRED));
  }

  /**
   * Returns the given number, rounded to the number
   * of decimals for this class, and with a ROUND_HALF_EVEN
   * rounding technique.
   */
  public static BigDecimal rounded(BigDecimal aNumber){
    return aNumber.setScale(DECIMALS, ROUNDING_MODE);
  }

  /**
   * Going through Double.toString keeps the short decimal form, so 0.1 becomes 0.1 rather than its
   * binary expansion. The scale follows that text, so 0 gives 0.0. NaN and infinities throw
   * NumberFormatException.
   */
  public static BigDecimal asBigDecimal(double aDouble) {
	  String asString = Double.toString(aDouble);
	  return new BigDecimal(asString);
  }
  
  /**
   * Multiplies an amount of money by an int factor.
   */
  public static BigDecimal getProduct(BigDecimal aAmountOne, int multiplicator) {
	  return aAmountOne.multiply(new BigDecimal(multiplicator));
  } 
  
}
