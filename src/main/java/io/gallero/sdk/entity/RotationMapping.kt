package io.gallero.sdk.entity
