// Stand-in for the Kunai relay server, which this project does not hold: a small working
// Socket.IO relay with only the events the keyboard uses. It listens on 127.0.0.1, on the port
// in PORT (or a free one), and prints "listening on <port>" once it is ready.
const { createServer } = require('http');
const { Server } = require('socket.io');

const RELAYED = ['receiveFullText', 'receiveSingleChar', 'receiveEnterTrigger', 'receiveBackTrigger'];

const httpServer = createServer();
const io = new Server(httpServer);

function roomSize(room) {
  const members = io.sockets.adapter.rooms.get(room);
  return members ? members.size : 0;
}

io.on('connection', (socket) => {
  socket.on('joinRoom', (data) => {
    const room = String(data.r);
    const type = String(data.t);
    const taken = [...(io.sockets.adapter.rooms.get(room) || [])]
      .some((id) => io.sockets.sockets.get(id).data.type === type);
    if (taken) {
      socket.emit('lError', 'room in use');
      return;
    }
    socket.data.room = room;
    socket.data.type = type;
    socket.join(room);
    socket.emit('successfulJoined', room);
    io.to(room).emit('roomUpdate', roomSize(room));
  });

  for (const event of RELAYED) {
    socket.on(event, (...args) => {
      if (socket.data.room !== undefined) {
        socket.to(socket.data.room).emit(event, ...args);
      }
    });
  }

  socket.on('disconnect', () => {
    if (socket.data.room !== undefined) {
      io.to(socket.data.room).emit('roomUpdate', roomSize(socket.data.room));
    }
  });
});

httpServer.listen(Number(process.env.PORT || 0), '127.0.0.1', () => {
  console.log(`listening on ${httpServer.address().port}`);
});
