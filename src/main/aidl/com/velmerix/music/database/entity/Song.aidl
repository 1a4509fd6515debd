package com.velmerix.music.database.entity;

parcelable Song;
