package com.prirono.bio2.greenhouse;

/**
 * Plain holder of time-domain figures. The fields are package-private and default to zero until
 * set.
 */
public class timeDomain {
    double RMSDD; // Heart rate variability
    long NN50; // # of NN intervals differing by more than 50ms
    double SDNN;
    double RRMean;

}
