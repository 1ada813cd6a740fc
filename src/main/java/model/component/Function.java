/*
 * Abstract function of time t, with an offset kept for subclasses.
 */
package model.component;

abstract class Function {
    double offset = 0.0;

    abstract double evaluate(final double t);
}
