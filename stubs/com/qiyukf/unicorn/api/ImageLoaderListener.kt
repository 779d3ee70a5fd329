// Stand-in for the customer-service chat SDK's image load listener (a chat service, not rebuilt;
// nothing here calls its members).
package com.qiyukf.unicorn.api

interface ImageLoaderListener
