/*
 * Meter model names with no fields or codes, so only name and ordinal identify a model. Inserting
 * a constant shifts the ordinal of every later one.
 */
package device.model;

public enum MeterModel {
    TD3223(),
    TD3252(),
    TD3258(),
    TD3261(),
    TD3250(),

    TD4140(),
    TD4143(),
    TD4256(),
    TD4257(),
    TD4272(),
    TD4127(),

    TD4282(),
    TD4283(),
    TD4279(),
    TD4183(),
    TD4216,

    TD4172,
    TD4255,
    TD4240,
    TD4230,

    TD3132,

    TD3128,
    TD3129,
    TD3140,
    TD3280,

    TD1261,
    TD1035,

    TD8002,
    TD8201,
    TD8255,

    TD2500,
    TD2501,
    TD2551,
    TD2552,
    TD2555,
    TD2599,
    TD2560,



    TD7015,
    TD7301;


}
