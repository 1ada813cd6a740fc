package model;

/**
 * Density function that caps its result at 1.0e10 instead of returning larger values.
 */
class CGenericBasicEvent$WeibullDensity implements CGenericBasicEvent$IFunction
{
    private double scale ;
    private double shape ;

   /**
    * @param event owning event
    * @param scale scale factor applied to x
    * @param shape Weibull shape
    */
   CGenericBasicEvent$WeibullDensity( CGenericBasicEvent event, double scale, double shape )
   {
       this.scale = scale ;
       this.shape = shape ;
   }

   /***********************************************************************************
   **  Evaluates Weibull density
   **  @param x value at which function is evaluated
   **  @returns value of Weibull density function
   ***********************************************************************************/
   @Override
   public final double evaluate( double x )
   {
      // define large number to avoid overflow
      final double cLargeNumber = 1.0e10 ;
      // Weibull parameters
      final double wd_l = scale ;
      final double wd_k = shape ;
      // local variables
      double value = 0.0 ;
      double pow ;
      // Weibull density function
      if( ( pow = Math.pow( ( ( x ) * wd_l ), wd_k - 1.0 ) ) > cLargeNumber )  return cLargeNumber ;
      // Either the intermediate term or the result above 1.0e10 returns the cap itself.
      if( ( value = pow * wd_k * wd_l * Math.exp( -1.0 * pow * wd_l * ( x ) ) ) > cLargeNumber )  return cLargeNumber ;
      // export function value
      return value ;
   }
}
