// The app uses no Cordova plugins.
