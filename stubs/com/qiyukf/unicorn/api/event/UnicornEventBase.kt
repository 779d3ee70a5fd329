// Stand-in for the customer-service chat SDK's event handler base (a chat service, not rebuilt;
// with no chat server here no event is raised, so it has no members).
package com.qiyukf.unicorn.api.event

interface UnicornEventBase<T>
