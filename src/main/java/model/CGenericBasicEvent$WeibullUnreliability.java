package model;

/**
 * Unreliability F(x) = 1 - exp(-(x*scale)^shape). The event argument is not kept.
 */
class CGenericBasicEvent$WeibullUnreliability implements CGenericBasicEvent$IFunction
{
    private double scale ;
    private double shape ;

   /**
    * @param event owning event
    * @param scale scale factor applied to x
    * @param shape exponent of the scaled value
    */
   CGenericBasicEvent$WeibullUnreliability( CGenericBasicEvent event, double scale, double shape )
   {
       this.scale = scale ;
       this.shape = shape ;
   }

   /***********************************************************************************
   **  Evaluates Weibull unreliability
   **  @param x value at which function is evaluated
   **  @returns value of Weibull unreliability function
   ***********************************************************************************/
   @Override
   public final double evaluate( double x )
   {
    // define large number to avoid overflow
    final double cLargeNumber = 1.0e10 ;
    // local variables
    double value = 0.0 ;
    double pow ;
    // Weibull distribution function
    if( ( pow = Math.pow( ( ( x ) * scale ), shape ) ) > cLargeNumber )  return 1.0 ;
    // -expm1(-p) equals 1 - e^-p, but stays accurate when p is tiny. Example: x=2, scale=0.5,
    // shape=2 gives p=1 and a value of about 0.632.
    if( ( value = -1.0 * Math.expm1( -1.0 * pow ) ) > cLargeNumber )  return cLargeNumber ;
    // export function value
    return value ;
   }
}
