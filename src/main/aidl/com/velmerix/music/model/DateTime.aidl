package com.velmerix.music.model;

parcelable DateTime;
