// Stand-in for the AWS mobile SDK's regions, part of the storage stand-in.
package com.amazonaws.regions;

public enum Regions {
    US_EAST_2
}
