package fr.caltanor.android.net

/** Erreur JSON-RPC renvoyée par le PC ; [message] est celui du PC. */
class RpcException(message: String) : Exception(message)
