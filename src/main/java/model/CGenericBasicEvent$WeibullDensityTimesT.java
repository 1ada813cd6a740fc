package model;

/**
 * Density times t, with results capped at 1.0e10 like the plain density.
 */
class CGenericBasicEvent$WeibullDensityTimesT
   implements CGenericBasicEvent$IFunction
{
    private double scale ;
    private double shape ;

   /**
    * @param event owning event
    * @param scale scale factor applied to x
    * @param shape Weibull shape
    */
   CGenericBasicEvent$WeibullDensityTimesT( CGenericBasicEvent event, double scale, double shape )
   {
       this.scale = scale ;
       this.shape = shape ;
   }

   /***********************************************************************************
   **  Evaluates Weibull density times t
   **  @param x value at which function is evaluated
   **  @returns value of Weibull density times t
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
    // Weibull density function times time
   if( ( pow = Math.pow( ( ( x ) * wd_l ), wd_k - 1.0 ) ) > cLargeNumber )  return cLargeNumber ;
   // As in the density, an intermediate term or product above 1.0e10 returns the cap.
   if( ( value = x * wd_l * wd_k * pow * Math.exp( -1.0 * pow * wd_l * ( x ) ) ) > cLargeNumber )  return cLargeNumber ;
    // export function value
    return value ;
   }
}
