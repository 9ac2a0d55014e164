package com.lanmetra.thechurchapp.handlers.common;

/**
 * Kind of a handler. Handlers whose name the code does not spell out are registered under their
 * type's constant name (see NavigationHandler.CreateHandler).
 */
public enum HandlerType {
    App,
    AppDetail,
    AppMenu,
    Bible,
    Browser,
    BrowserContent,
    Carousel,
    CarouselContent,
    Email,
    Feedback,
    Home,
    Inbox,
    InboxDetail,
    ItemContent,
    List,
    Locations,
    LocationSettings,
    MediaDetail,
    MediaDownloads,
    MoreInfo,
    Notification,
    PDF,
    Phone,
    PlayAudio,
    PlayVideo,
    Prompt,
    Reader,
    RSSList,
    Settings,
    Showcase,
    SubTabs
}
