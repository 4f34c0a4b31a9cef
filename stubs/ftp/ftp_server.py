"""FTP server standing in for the app's file server (ServerInfo.FTP_*): Debian's pyftpdlib on
127.0.0.1, one account with read/write access to a folder. File messages with a file_url are
stored here as /<user>_<file> and fetched back by name.

    python3 ftp_server.py ROOT [PORT]
"""
import sys

from pyftpdlib.authorizers import DummyAuthorizer
from pyftpdlib.handlers import FTPHandler
from pyftpdlib.servers import FTPServer

USER, PASSWORD = "ftp-user", "FTP_PASSWORD"

root = sys.argv[1]
port = int(sys.argv[2]) if len(sys.argv) > 2 else 8606

authorizer = DummyAuthorizer()
authorizer.add_user(USER, PASSWORD, root, perm="elradfmw")
handler = FTPHandler
handler.authorizer = authorizer
handler.passive_ports = range(port + 10, port + 30)
FTPServer(("127.0.0.1", port), handler).serve_forever()
