#!/bin/sh
# Stand-in for the server side's message broker: starts a RabbitMQ node (Debian's rabbitmq-server,
# no systemd) of its own, with everything under DIR and listening on loopback only, so several can
# run side by side; declares what the server side would declare (the user and the topic exchange
# <USERNAME>$catalyst.listener); stops it again by the PID it saved.
#
#   stubs/rabbitmq.sh start DIR AMQP_PORT [WEBSTOMP_PORT] [USERNAME PASSWORD]
#       Plain AMQP on 127.0.0.1:AMQP_PORT; STOMP over WebSocket on ws://127.0.0.1:WEBSTOMP_PORT/ws
#       (plugin rabbitmq_web_stomp) when WEBSTOMP_PORT is given. USERNAME gets all permissions on
#       the default virtual host "/". Returns once the node answers; prints "started PID".
#   stubs/rabbitmq.sh stop DIR
#       Stops the node started in DIR (SIGTERM to the saved PID, then waits for it).
#   stubs/rabbitmq.sh ctl DIR ARGS...
#       Runs rabbitmqctl ARGS against the node started in DIR, e.g.
#       stubs/rabbitmq.sh ctl DIR list_connections pid user
#       stubs/rabbitmq.sh ctl DIR close_connection '<rabbit@localhost.1.2.3>' 'RESTART: update'
#
# The node is named lsn<AMQP_PORT>@localhost; its Erlang cookie is DIR/.erlang.cookie (HOME=DIR).
set -eu

RMQ_BIN=/usr/lib/rabbitmq/bin

node_env() {
    DIR=$(cd "$1" && pwd)
    export HOME="$DIR"
    export RABBITMQ_NODENAME="$(cat "$DIR/nodename" 2>/dev/null || echo "lsn$2@localhost")"
}

ctl() {
    "$RMQ_BIN/rabbitmqctl" -q -n "$RABBITMQ_NODENAME" "$@"
}

free_port() {
    python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'
}

case "${1:-}" in
start)
    [ $# -ge 3 ] || { echo "usage: $0 start DIR AMQP_PORT [WEBSTOMP_PORT] [USERNAME PASSWORD]" >&2; exit 64; }
    mkdir -p "$2"
    rm -f "$2/nodename"
    DIR_ARG=$2
    AMQP_PORT=$3
    shift 3
    WEBSTOMP_PORT=
    case "${1:-}" in
    [0-9]*) WEBSTOMP_PORT=$1; shift ;;
    esac
    USERNAME=${1:-}
    PASSWORD=${2:-}
    node_env "$DIR_ARG" "$AMQP_PORT"
    echo "$RABBITMQ_NODENAME" > "$DIR/nodename"
    mkdir -p "$DIR/mnesia" "$DIR/log"
    : > "$DIR/rabbitmq-env.conf"
    {
        echo "listeners.tcp.1 = 127.0.0.1:$AMQP_PORT"
        echo "stomp.listeners.tcp = none"
        if [ -n "$WEBSTOMP_PORT" ]; then
            echo "web_stomp.tcp.ip = 127.0.0.1"
            echo "web_stomp.tcp.port = $WEBSTOMP_PORT"
        fi
    } > "$DIR/rabbitmq.conf"
    if [ -n "$WEBSTOMP_PORT" ]; then
        echo "[rabbitmq_web_stomp]." > "$DIR/enabled_plugins"
    else
        echo "[]." > "$DIR/enabled_plugins"
    fi
    export RABBITMQ_CONF_ENV_FILE="$DIR/rabbitmq-env.conf"
    export RABBITMQ_CONFIG_FILE="$DIR/rabbitmq.conf"
    export RABBITMQ_ADVANCED_CONFIG_FILE="$DIR/advanced.config"
    export RABBITMQ_ENABLED_PLUGINS_FILE="$DIR/enabled_plugins"
    export RABBITMQ_MNESIA_BASE="$DIR/mnesia"
    export RABBITMQ_LOG_BASE="$DIR/log"
    export RABBITMQ_PID_FILE="$DIR/beam.pid"
    export RABBITMQ_NODE_IP_ADDRESS=127.0.0.1
    export RABBITMQ_NODE_PORT="$AMQP_PORT"
    export RABBITMQ_DIST_PORT="$(free_port)"
    export RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS="-kernel inet_dist_use_interface {127,0,0,1}"
    export ERL_EPMD_ADDRESS=127.0.0.1
    rm -f "$DIR/beam.pid"
    setsid "$RMQ_BIN/rabbitmq-server" < /dev/null > "$DIR/log/console.log" 2>&1 &
    PID=$!
    echo "$PID" > "$DIR/pid"
    if ! ctl wait "$DIR/beam.pid" --timeout 120 > /dev/null 2>&1; then
        echo "broker did not start; see $DIR/log" >&2
        tail -n 20 "$DIR/log/console.log" >&2
        kill -TERM "$PID" 2>/dev/null || true
        exit 1
    fi
    if [ -n "$USERNAME" ]; then
        # A node started again in the same DIR already has the user.
        ctl add_user "$USERNAME" "$PASSWORD" > /dev/null 2>&1 || ctl change_password "$USERNAME" "$PASSWORD" > /dev/null
        ctl set_permissions -p / "$USERNAME" '.*' '.*' '.*' > /dev/null
        # Erlang string escapes: the name goes in as a binary literal.
        ESCAPED=$(printf '%s' "$USERNAME" | sed 's/\\/\\\\/g; s/"/\\"/g')
        ctl eval "rabbit_exchange:declare(rabbit_misc:r(<<\"/\">>, exchange, <<\"$ESCAPED\$catalyst.listener\"/utf8>>), topic, true, false, false, [], <<\"stubs\">>)." > /dev/null
    fi
    echo "started $PID"
    ;;
stop)
    [ $# -eq 2 ] || { echo "usage: $0 stop DIR" >&2; exit 64; }
    PID=$(cat "$2/pid")
    BEAM=$(cat "$2/beam.pid" 2>/dev/null || true)
    kill -TERM "$PID" 2>/dev/null || true
    i=0
    while kill -0 "$PID" 2>/dev/null || { [ -n "$BEAM" ] && kill -0 "$BEAM" 2>/dev/null; }; do
        i=$((i + 1))
        if [ $i -gt 300 ]; then
            [ -n "$BEAM" ] && kill -KILL "$BEAM" 2>/dev/null || true
            kill -KILL "$PID" 2>/dev/null || true
            break
        fi
        sleep 0.1
    done
    echo "stopped $PID"
    ;;
ctl)
    [ $# -ge 3 ] || { echo "usage: $0 ctl DIR ARGS..." >&2; exit 64; }
    node_env "$2" ""
    shift 2
    ctl "$@"
    ;;
*)
    echo "usage: $0 start|stop|ctl DIR ..." >&2
    exit 64
    ;;
esac
