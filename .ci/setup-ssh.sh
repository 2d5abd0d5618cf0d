#!/usr/bin/env bash
# The local SSH/SFTP server of the shell and file step tests: Debian's openssh-server on 127.0.0.1 (port 22, or 2222
# when 22 is taken), with the test user sshtest (password sshtest, and key login with /var/lib/ssh-ci/id_rsa).
# The port it listens on is written to /var/lib/ssh-ci/port, where the tests read it. Idempotent: it installs,
# creates and starts only what is missing. Run as root.
set -euo pipefail
CI_DIR=/var/lib/ssh-ci
SSH_USER=sshtest

if [ ! -x /usr/sbin/sshd ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server >/dev/null
fi

id "$SSH_USER" >/dev/null 2>&1 || useradd -m -s /bin/bash "$SSH_USER"
echo "$SSH_USER:$SSH_USER" | chpasswd

mkdir -p "$CI_DIR"
[ -f "$CI_DIR/id_rsa" ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N '' -f "$CI_DIR/id_rsa"
install -d -m 700 -o "$SSH_USER" -g "$SSH_USER" "/home/$SSH_USER/.ssh"
touch "/home/$SSH_USER/.ssh/authorized_keys"
grep -qF "$(cat "$CI_DIR/id_rsa.pub")" "/home/$SSH_USER/.ssh/authorized_keys" || cat "$CI_DIR/id_rsa.pub" >> "/home/$SSH_USER/.ssh/authorized_keys"
chown "$SSH_USER:" "/home/$SSH_USER/.ssh/authorized_keys"
chmod 600 "/home/$SSH_USER/.ssh/authorized_keys"

is_ssh() { ssh-keyscan -T 3 -p "$1" 127.0.0.1 >/dev/null 2>&1; }
is_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if [ -f "$CI_DIR/port" ] && is_ssh "$(cat "$CI_DIR/port")"; then
  echo "sshd already listening on 127.0.0.1:$(cat "$CI_DIR/port")"
  exit 0
fi

PORT=22
is_open 22 && PORT=2222
ssh-keygen -A >/dev/null
mkdir -p /run/sshd
/usr/sbin/sshd -o ListenAddress=127.0.0.1 -o Port="$PORT" -o PasswordAuthentication=yes -o PubkeyAuthentication=yes
for _ in $(seq 1 20); do is_ssh "$PORT" && break; sleep 0.5; done
is_ssh "$PORT"
echo "$PORT" > "$CI_DIR/port"
echo "sshd listening on 127.0.0.1:$PORT (user $SSH_USER)"
